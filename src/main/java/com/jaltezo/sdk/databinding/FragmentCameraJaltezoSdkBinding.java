/*
 * Inflates or attaches the camera fragment layout and exposes its camera preview view as a typed
 * field. The inflate and bind overloads without a component argument pass DataBindingUtil's
 * default component to the deprecated overloads that take one. Those overloads hand this layout's
 * resource id to the ViewDataBinding helpers, which build the concrete binding.
 */
package com.jaltezo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.jaltezo.sdk.R;
import com.jaltezo.sdk.journey.common.camera.camera.JalteZoCameraPreview;

public abstract class FragmentCameraJaltezoSdkBinding extends ViewDataBinding {
  @NonNull
  public final JalteZoCameraPreview cameraPreview;

  /**
   * The concrete binding passes in the preview view it has already found in the inflated
   * hierarchy, and the field keeps that reference for the binding's whole life.
   */
  public FragmentCameraJaltezoSdkBinding(Object _bindingComponent, View _root, int _localFieldCount,
      JalteZoCameraPreview cameraPreview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cameraPreview = cameraPreview;
  }

  @NonNull
  public static FragmentCameraJaltezoSdkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentCameraJaltezoSdkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentCameraJaltezoSdkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is false, root only supplies layout parameters, and the caller must add
    // the returned binding's root view to a parent itself.
    return ViewDataBinding.<FragmentCameraJaltezoSdkBinding>inflateInternal(inflater, R.layout.fragment_camera_jaltezo_sdk, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentCameraJaltezoSdkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentCameraJaltezoSdkBinding>inflateInternal(inflater, R.layout.fragment_camera_jaltezo_sdk, null, false, component);
  }

  public static FragmentCameraJaltezoSdkBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentCameraJaltezoSdkBinding bind(@NonNull View view, @Nullable Object component) {
    // The result is cast to this type, so the view must be the root of a
    // fragment_camera_jaltezo_sdk layout.
    return (FragmentCameraJaltezoSdkBinding)bind(component, view, R.layout.fragment_camera_jaltezo_sdk);
  }
}
