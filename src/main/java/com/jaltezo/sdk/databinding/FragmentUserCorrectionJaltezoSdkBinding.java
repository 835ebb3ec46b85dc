/*
 * Declares the typed handle to the web form layout. The constructor stores the one WebView in a
 * final field and passes the remaining arguments to the base binding.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;

/**
 * Binding for the web form layout. Its only exposed view is the web view, and it declares no
 * bindable variables.
 */
public abstract class FragmentUserCorrectionJaltezoSdkBinding extends JalteZoSDKViewDataBinding {
  @NonNull
  public final WebView webView;

  public FragmentUserCorrectionJaltezoSdkBinding(Object _bindingComponent, View _root,
      int _localFieldCount, WebView webView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.webView = webView;
  }
}
