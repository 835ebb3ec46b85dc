/*
 * Supplies the ReactNativeHost that React Native asks the application for, and ensures ML Kit's
 * shared context exists once the application is created.
 */
package com.solletor.partner;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The React Native application: its host registers the packages the app uses, JalteZoPackage among them.
 */
public class MainApplication extends Application implements ReactApplication {

  /**
   * Built once with the application and returned on every getReactNativeHost call, so all callers
   * share one host.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      List<ReactPackage> packages = new ArrayList<>();
      packages.add(new JalteZoPackage());
      return packages;
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    // super.onCreate runs first, so the application is fully set up before ML Kit is handed it as
    // its context.
    super.onCreate();
    // ML Kit's init provider does this on a device; Robolectric creates no manifest providers.
    MlKitContext.initializeIfNeeded(this);
  }
}
