/*
 * Declares the typed handle to the selfie confirmation layout. The constructor sets nine views
 * once into final fields, and the selfie view model sits in the bindable mViewModel field, written
 * by the subclass's setViewModel and read by getViewModel. The four guidelines and the image are
 * held only as references. Bound texts, colours and clicks go to stepInfoHeader, stepInfo, next
 * and tryAgain.
 */
package com.jaltezo.sdk.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;

import com.google.android.material.button.MaterialButton;
import com.jaltezo.sdk.journey.steps.selfie.JalteZoSDKSelfieViewModel;

/**
 * Binding for the selfie confirmation layout, laid out as the document confirmation: the captured
 * image, header and info text, the next and try-again buttons and their guidelines.
 */
public abstract class FragmentSelfieConfirmJaltezoSdkBinding extends JalteZoSDKViewDataBinding {
  @NonNull
  public final ImageView documentScannedImage;

  @NonNull
  public final Guideline layoutLogoPoweredByLine;

  @NonNull
  public final MaterialButton next;

  @NonNull
  public final Guideline nextLine;

  @NonNull
  public final Guideline stepImageLine;

  @NonNull
  public final TextView stepInfo;

  @NonNull
  public final TextView stepInfoHeader;

  @NonNull
  public final MaterialButton tryAgain;

  @NonNull
  public final Guideline tryAgainLine;

  /**
   * Null until setViewModel runs; getViewModel hands this field back as it is.
   */
  @Bindable
  public JalteZoSDKSelfieViewModel mViewModel;

  public FragmentSelfieConfirmJaltezoSdkBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView documentScannedImage, Guideline layoutLogoPoweredByLine,
      MaterialButton next, Guideline nextLine, Guideline stepImageLine, TextView stepInfo,
      TextView stepInfoHeader, MaterialButton tryAgain, Guideline tryAgainLine) {
    super(_bindingComponent, _root, _localFieldCount);
    this.documentScannedImage = documentScannedImage;
    this.layoutLogoPoweredByLine = layoutLogoPoweredByLine;
    this.next = next;
    this.nextLine = nextLine;
    this.stepImageLine = stepImageLine;
    this.stepInfo = stepInfo;
    this.stepInfoHeader = stepInfoHeader;
    this.tryAgain = tryAgain;
    this.tryAgainLine = tryAgainLine;
  }

  /**
   * Implementations store the model, mark it dirty and schedule a rebind. The texts and clicks
   * also depend on the model's SelfieConfirm being non-null.
   */
  public abstract void setViewModel(@Nullable JalteZoSDKSelfieViewModel viewModel);

  @Nullable
  public JalteZoSDKSelfieViewModel getViewModel() {
    return mViewModel;
  }
}
