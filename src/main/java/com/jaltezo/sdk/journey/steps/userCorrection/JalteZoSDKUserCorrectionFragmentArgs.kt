/*
 * Carries one form URL between navigation destinations: toBundle stores it under "formUrl", and
 * fromBundle reads it back, throwing when the key is absent or holds null, so every built instance
 * has a non-null URL.
 */
package com.jaltezo.sdk.journey.steps.userCorrection

import android.os.Bundle

import androidx.navigation.NavArgs

data class JalteZoSDKUserCorrectionFragmentArgs(
  val formUrl: String
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("formUrl", this.formUrl)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): JalteZoSDKUserCorrectionFragmentArgs {
      bundle.setClassLoader(JalteZoSDKUserCorrectionFragmentArgs::class.java.classLoader)
      val __formUrl : String?
      if (bundle.containsKey("formUrl")) {
        __formUrl = bundle.getString("formUrl")
        // getString also returns null when the stored value is not a String, so that case is
        // refused too.
        if (__formUrl == null) {
          throw IllegalArgumentException("Argument \"formUrl\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"formUrl\" is missing and does not have an android:defaultValue")
      }
      return JalteZoSDKUserCorrectionFragmentArgs(__formUrl)
    }
  }
}
