// Stand-in for React Native's com.facebook.react.ReactInstanceManager (react-android): creates the context and the
// registered packages' native modules, keyed by name, as the real host does; it runs no JavaScript (the engine is native).
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {

  private final List<ReactPackage> mPackages;
  private final ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mPackages = packages;
    Map<String, NativeModule> modules = new LinkedHashMap<>();
    // Built at once here; React Native creates the context in the background, and
    // getCurrentReactContext is null until then.
    mCurrentReactContext = new ReactApplicationContext(application, modules);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(mCurrentReactContext)) {
        modules.put(module.getName(), module);
      }
    }
  }

  public List<ReactPackage> getPackages() {
    return mPackages;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mCurrentReactContext;
  }
}
