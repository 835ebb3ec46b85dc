/*
 * Declares the typed handle to the selfie capture layout. The constructor sets the camera
 * container, the graphic overlay and the state message once into final fields. The selfie view
 * model lives in the bindable mViewModel field, written by the subclass's setViewModel and read by
 * getViewModel.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.fragment.app.FragmentContainerView;

import com.jaltezo.sdk.journey.common.camera.JalteZoSDKGraphicOverlay;
import com.jaltezo.sdk.journey.steps.selfie.JalteZoSDKSelfieViewModel;

/**
 * Binding for the selfie capture layout: the camera fragment's container, the overlay that draws
 * the oval and the state message.
 */
public abstract class FragmentSelfieJaltezoSdkBinding extends JalteZoSDKViewDataBinding {
  @NonNull
  public final FragmentContainerView camera;

  @NonNull
  public final JalteZoSDKGraphicOverlay selfieOverlay;

  @NonNull
  public final TextView stateMessage;

  @Bindable
  public JalteZoSDKSelfieViewModel mViewModel;

  public FragmentSelfieJaltezoSdkBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FragmentContainerView camera, JalteZoSDKGraphicOverlay selfieOverlay,
      TextView stateMessage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.camera = camera;
    this.selfieOverlay = selfieOverlay;
    this.stateMessage = stateMessage;
  }

  /**
   * Implementations store the model and schedule a rebind; only the state message is bound from
   * it.
   */
  public abstract void setViewModel(@Nullable JalteZoSDKSelfieViewModel viewModel);

  @Nullable
  public JalteZoSDKSelfieViewModel getViewModel() {
    return mViewModel;
  }
}
