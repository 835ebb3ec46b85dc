/*
 * Builds navigation directions for leaving the home screen. Four actions carry no arguments. The
 * form action passes its URL in a bundle under "formUrl".
 */
package com.jaltezo.sdk.journey.home

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.jaltezo.sdk.R

class JalteZoSDKHomeFragmentDirections private constructor() {
  /**
   * Private, so instances come only from fillForm; as a data class, instances with equal URLs are
   * equal.
   */
  private data class FillForm(
    public val formUrl: String,
  ) : NavDirections {
    public override fun getActionId(): Int = R.id.fill_form

    public override fun getArguments(): Bundle {
        val result = Bundle()
        result.putString("formUrl", this.formUrl)
        return result
      }
  }

  public companion object {
    public fun takeSelfie(): NavDirections = ActionOnlyNavDirections(R.id.take_selfie)

    public fun uploadSelfie(): NavDirections = ActionOnlyNavDirections(R.id.upload_selfie)

    public fun scanDocument(): NavDirections = ActionOnlyNavDirections(R.id.scan_document)

    public fun uploadDocument(): NavDirections = ActionOnlyNavDirections(R.id.upload_document)

    public fun fillForm(formUrl: String): NavDirections = FillForm(formUrl)
  }
}
