/*
 * Exposes the SDK's JalteZo entry object to JavaScript under the name getName returns. Each
 * @ReactMethod hands the SDK a callback that holds that call's Promise. The answer therefore
 * arrives asynchronously and becomes either a resolve or, through reject, a rejection.
 */
package com.solletor.partner;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.jaltezo.sdk.JalteZo;
import com.jaltezo.sdk.JalteZoInitializeCallback;
import com.jaltezo.sdk.JalteZoJourneyCallback;
import com.jaltezo.sdk.data.models.JalteZoSDKError;
import com.jaltezo.sdk.data.models.JourneyInfo;

/**
 * Lets JavaScript initialise the JalteZo SDK and start a journey. Each call's promise settles with the
 * SDK's first answer: initialised, the started journey's id, or the error's code and message.
 */
public class JalteZoModule extends ReactContextBaseJavaModule {

  public JalteZoModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @NonNull
  @Override
  public String getName() {
    // JavaScript looks the module up by this exact string, so renaming it breaks every caller on
    // that side.
    return "JalteZo";
  }

  @ReactMethod
  public void initialize(String clientKey, Promise promise) {
    JalteZo.initialize(clientKey, new JalteZoInitializeCallback() {
      @Override
      public void onInitialized() {
        // Resolves with no value, so JavaScript learns only that initialisation finished.
        promise.resolve(null);
      }

      @Override
      public void onError(@NonNull JalteZoSDKError error) {
        reject(promise, error);
      }
    });
  }

  @ReactMethod
  public void startJourney(String journeyDefinitionId, Promise promise) {
    // The callback is set before the journey is started, so it is already in place for the SDK's
    // first report.
    JalteZo.setJourneyCallback(new JalteZoJourneyCallback() {
      @Override
      public void onJourneyStarted(@NonNull JourneyInfo journeyInfo) {
        promise.resolve(journeyInfo.getJourneyId());
      }

      // Only a DYNAMIC journey resumes, and the promise settled when the journey started.
      @Override
      public void onJourneyResumed(@NonNull JourneyInfo journeyInfo) {
      }

      @Override
      public void onJourneyCompleted(@NonNull JourneyInfo journeyInfo, boolean isSuccess) {
      }

      @Override
      public void onError(@NonNull JalteZoSDKError error) {
        reject(promise, error);
      }
    });
    JalteZo.startJourney(getReactApplicationContext(), journeyDefinitionId);
  }

  private static void reject(Promise promise, JalteZoSDKError error) {
    // The code is turned into a String because a React Native rejection code is a String; error
    // code 11, for example, reaches JavaScript as "11".
    promise.reject(String.valueOf(error.getErrorCode()), error.getMessage());
  }
}
