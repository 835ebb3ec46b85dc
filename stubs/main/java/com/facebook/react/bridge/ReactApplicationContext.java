// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (react-android): the application
// context the host gives its modules, with the registered native modules by name.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.annotation.Nullable;

import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {

  private final Map<String, NativeModule> mNativeModules;

  public ReactApplicationContext(Context context, Map<String, NativeModule> nativeModules) {
    super(context.getApplicationContext());
    mNativeModules = nativeModules;
  }

  public @Nullable NativeModule getNativeModule(String moduleName) {
    return mNativeModules.get(moduleName);
  }
}
