/*
 * Declares the typed handle to the document capture layout. The constructor hands in the three
 * views once and keeps them in final fields. The document view model lives in the bindable
 * mViewModel field, which only the subclass's setViewModel writes and getViewModel reads back.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.fragment.app.FragmentContainerView;

import com.jaltezo.sdk.journey.steps.document.JalteZoSDKDocumentViewModel;

/**
 * Binding for the document capture layout: the camera fragment's container, the state message
 * over the preview and the capture button.
 */
public abstract class FragmentDocumentJaltezoSdkBinding extends JalteZoSDKViewDataBinding {
  @NonNull
  public final FragmentContainerView camera;

  @NonNull
  public final ImageButton capture;

  @NonNull
  public final TextView stateMessage;

  @Bindable
  public JalteZoSDKDocumentViewModel mViewModel;

  public FragmentDocumentJaltezoSdkBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FragmentContainerView camera, ImageButton capture,
      TextView stateMessage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.camera = camera;
    this.capture = capture;
    this.stateMessage = stateMessage;
  }

  /**
   * Implementations store the model, mark it dirty and schedule a rebind. Until this runs,
   * getViewModel returns null.
   */
  public abstract void setViewModel(@Nullable JalteZoSDKDocumentViewModel viewModel);

  @Nullable
  public JalteZoSDKDocumentViewModel getViewModel() {
    return mViewModel;
  }
}
