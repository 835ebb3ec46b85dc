// Stand-in for React Native's com.facebook.react.bridge.Promise (react-android): how a native module's method answers
// JavaScript's promise once.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface Promise {

  void resolve(@Nullable Object value);

  void reject(String code, @Nullable String message);
}
