/*
 * Declares the typed handle to the home layout. The constructor sets six views once and keeps them
 * in final fields. The journey view model sits in the bindable mViewModel field, which the
 * subclass's setViewModel writes and getViewModel reads back. stepImage is kept for callers,
 * although no value is bound to it.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;

import com.google.android.material.button.MaterialButton;
import com.jaltezo.sdk.journey.JalteZoSDKJourneyViewModel;

/**
 * Binding for the home layout: the step's image, title and prompt, the loading indicator and the
 * primary and gallery buttons.
 */
public abstract class FragmentHomeJaltezoSdkBinding extends JalteZoSDKViewDataBinding {
  @NonNull
  public final MaterialButton galleryAction;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final MaterialButton primaryAction;

  @NonNull
  public final ImageView stepImage;

  @NonNull
  public final TextView stepInfo;

  @NonNull
  public final TextView stepTitle;

  @Bindable
  public JalteZoSDKJourneyViewModel mViewModel;

  public FragmentHomeJaltezoSdkBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton galleryAction, ProgressBar loading, MaterialButton primaryAction,
      ImageView stepImage, TextView stepInfo, TextView stepTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.galleryAction = galleryAction;
    this.loading = loading;
    this.primaryAction = primaryAction;
    this.stepImage = stepImage;
    this.stepInfo = stepInfo;
    this.stepTitle = stepTitle;
  }

  /**
   * Implementations store the model, flag it dirty and schedule a rebind. Until then getViewModel
   * returns null and the click callbacks do nothing.
   */
  public abstract void setViewModel(@Nullable JalteZoSDKJourneyViewModel viewModel);

  @Nullable
  public JalteZoSDKJourneyViewModel getViewModel() {
    return mViewModel;
  }
}
