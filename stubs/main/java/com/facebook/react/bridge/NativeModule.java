// Stand-in for React Native's com.facebook.react.bridge.NativeModule (react-android): a module JavaScript reaches by name.
package com.facebook.react.bridge;

public interface NativeModule {

  String getName();
}
