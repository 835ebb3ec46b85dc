/*
 * Typed binding for the document confirmation layout, which exposes the layout's views as final
 * fields and holds a document view model as its one bindable variable. The view model setter is
 * abstract and is left to the concrete binding. Callers get an instance through inflate or bind.
 * The shorter overloads fill in DataBindingUtil's default component and forward to the deprecated
 * overloads, which pass this layout's resource id to the ViewDataBinding helpers.
 */
package com.jaltezo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.jaltezo.sdk.R;
import com.jaltezo.sdk.journey.steps.document.JalteZoSDKDocumentViewModel;

public abstract class FragmentDocumentConfirmJaltezoSdkBinding extends JalteZoSDKViewDataBinding {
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

  @Bindable
  public JalteZoSDKDocumentViewModel mViewModel;

  /**
   * The concrete binding passes in views it has already located in the inflated hierarchy, and
   * each reference stays fixed for the binding's whole life.
   */
  public FragmentDocumentConfirmJaltezoSdkBinding(Object _bindingComponent, View _root,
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

  public abstract void setViewModel(@Nullable JalteZoSDKDocumentViewModel viewModel);

  @Nullable
  public JalteZoSDKDocumentViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentDocumentConfirmJaltezoSdkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentDocumentConfirmJaltezoSdkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentDocumentConfirmJaltezoSdkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is false, the parent only supplies layout parameters, and the caller adds
    // the returned root view to a parent itself.
    return ViewDataBinding.<FragmentDocumentConfirmJaltezoSdkBinding>inflateInternal(inflater, R.layout.fragment_document_confirm_jaltezo_sdk, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentDocumentConfirmJaltezoSdkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent, the root view gets no layout parameters from a parent until it is
    // attached somewhere.
    return ViewDataBinding.<FragmentDocumentConfirmJaltezoSdkBinding>inflateInternal(inflater, R.layout.fragment_document_confirm_jaltezo_sdk, null, false, component);
  }

  public static FragmentDocumentConfirmJaltezoSdkBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentDocumentConfirmJaltezoSdkBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The result is cast to this type, so the view must be the root of a
    // fragment_document_confirm_jaltezo_sdk layout.
    return (FragmentDocumentConfirmJaltezoSdkBinding)bind(component, view, R.layout.fragment_document_confirm_jaltezo_sdk);
  }
}
