// Stand-in for React Native's com.facebook.react.ReactActivity (react-android): starts the application's host and
// shows a plain root view for the main component (the component itself is drawn by JavaScript, whose engine is native).
package com.facebook.react;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public abstract class ReactActivity extends AppCompatActivity {

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  protected @Nullable String getMainComponentName() {
    return null;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getReactInstanceManager(); // the host and its modules start with the first activity, as in the real one
    // Stub shows an empty FrameLayout tagged with the name; React Native renders the component
    // into a ReactRootView.
    FrameLayout rootView = new FrameLayout(this);
    rootView.setTag(getMainComponentName());
    setContentView(rootView);
  }

  protected ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
  }
}
