// Stand-in for React Native's com.facebook.react.uimanager.ViewManager (react-android): the type packages hand their
// native views through; the app registers none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
