/*
 * Lets the data-binding runtime turn the SDK's seven fragment layouts into their binding classes.
 * getDataBinder translates a resource layout id into a small local number through
 * INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's tag against the expected "layout/<name>_0" and
 * constructs the matching BindingImpl. getLayoutId goes the other way, from tag to resource id,
 * while InnerBrLookup names variable ids. collectDependencies adds the base adapters mapper for
 * the runtime to consult as well.
 */
package com.jaltezo.sdk;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.jaltezo.sdk.databinding.FragmentCameraJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentDocumentConfirmJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentDocumentJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentHomeJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentSelfieConfirmJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentSelfieJaltezoSdkBindingImpl;
import com.jaltezo.sdk.databinding.FragmentUserCorrectionJaltezoSdkBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps the SDK's data-bound layouts to their bindings; each layout's root carries the tag
 * "layout/&lt;name&gt;_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local numbers start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means
   * the id is not one of these layouts.
   */
  private static final int LAYOUT_FRAGMENTCAMERAJALTEZOSDK = 1;

  private static final int LAYOUT_FRAGMENTDOCUMENTCONFIRMJALTEZOSDK = 2;

  private static final int LAYOUT_FRAGMENTDOCUMENTJALTEZOSDK = 3;

  private static final int LAYOUT_FRAGMENTHOMEJALTEZOSDK = 4;

  private static final int LAYOUT_FRAGMENTSELFIECONFIRMJALTEZOSDK = 5;

  private static final int LAYOUT_FRAGMENTSELFIEJALTEZOSDK = 6;

  private static final int LAYOUT_FRAGMENTUSERCORRECTIONJALTEZOSDK = 7;

  /**
   * Keys are R.layout ids and values are the local numbers above; a new layout needs a constant, a
   * put here, a case in getDataBinder and a tag entry in InnerLayoutIdLookup.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(7);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_camera_jaltezo_sdk, LAYOUT_FRAGMENTCAMERAJALTEZOSDK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_document_confirm_jaltezo_sdk, LAYOUT_FRAGMENTDOCUMENTCONFIRMJALTEZOSDK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_document_jaltezo_sdk, LAYOUT_FRAGMENTDOCUMENTJALTEZOSDK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_home_jaltezo_sdk, LAYOUT_FRAGMENTHOMEJALTEZOSDK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_selfie_confirm_jaltezo_sdk, LAYOUT_FRAGMENTSELFIECONFIRMJALTEZOSDK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_selfie_jaltezo_sdk, LAYOUT_FRAGMENTSELFIEJALTEZOSDK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_user_correction_jaltezo_sdk, LAYOUT_FRAGMENTUSERCORRECTIONJALTEZOSDK);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: R.layout.fragment_home_jaltezo_sdk gives 4, while an id from another module gives 0
    // and falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // An id this mapper owns but a root with no tag throws, rather than returning null, because
      // null is kept for ids it does not own.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTCAMERAJALTEZOSDK: {
          // The tag must match exactly; a root tagged "layout/fragment_selfie_jaltezo_sdk_0"
          // reaching this case throws IllegalArgumentException naming the layout and the tag it
          // got.
          if ("layout/fragment_camera_jaltezo_sdk_0".equals(tag)) {
            return new FragmentCameraJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_camera_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDOCUMENTCONFIRMJALTEZOSDK: {
          if ("layout/fragment_document_confirm_jaltezo_sdk_0".equals(tag)) {
            return new FragmentDocumentConfirmJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_document_confirm_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTDOCUMENTJALTEZOSDK: {
          if ("layout/fragment_document_jaltezo_sdk_0".equals(tag)) {
            return new FragmentDocumentJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_document_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHOMEJALTEZOSDK: {
          if ("layout/fragment_home_jaltezo_sdk_0".equals(tag)) {
            return new FragmentHomeJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSELFIECONFIRMJALTEZOSDK: {
          if ("layout/fragment_selfie_confirm_jaltezo_sdk_0".equals(tag)) {
            return new FragmentSelfieConfirmJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_selfie_confirm_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSELFIEJALTEZOSDK: {
          if ("layout/fragment_selfie_jaltezo_sdk_0".equals(tag)) {
            return new FragmentSelfieJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_selfie_jaltezo_sdk is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTUSERCORRECTIONJALTEZOSDK: {
          if ("layout/fragment_user_correction_jaltezo_sdk_0".equals(tag)) {
            return new FragmentUserCorrectionJaltezoSdkBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_user_correction_jaltezo_sdk is invalid. Received: " + tag);
        }
      }
    }
    // Null means this mapper has no binding for the id, and the runtime can then ask the
    // dependency mappers.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // No layout of the SDK has a <merge> root, so none binds several root views.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Null and unknown tags both give 0, the same no-layout answer as a miss in getDataBinder's
    // lookup.
    if (tag == null) {
      return 0;
    }
    // Example: "layout/fragment_home_jaltezo_sdk_0" gives R.layout.fragment_home_jaltezo_sdk.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for any id other than 0 and 1.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // result is sized for this single dependency, the base adapters mapper.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Id 0 is the data-binding "_all" id that stands for every property, and 1 is viewModel, the
   * only other variable named here.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "viewModel");
    }
  }

  /**
   * Tag-to-resource table for getLayoutId, the inverse of the tag checks in getDataBinder; as a
   * static holder class, its map is built on first lookup.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(7);

    static {
      sKeys.put("layout/fragment_camera_jaltezo_sdk_0", R.layout.fragment_camera_jaltezo_sdk);
      sKeys.put("layout/fragment_document_confirm_jaltezo_sdk_0", R.layout.fragment_document_confirm_jaltezo_sdk);
      sKeys.put("layout/fragment_document_jaltezo_sdk_0", R.layout.fragment_document_jaltezo_sdk);
      sKeys.put("layout/fragment_home_jaltezo_sdk_0", R.layout.fragment_home_jaltezo_sdk);
      sKeys.put("layout/fragment_selfie_confirm_jaltezo_sdk_0", R.layout.fragment_selfie_confirm_jaltezo_sdk);
      sKeys.put("layout/fragment_selfie_jaltezo_sdk_0", R.layout.fragment_selfie_jaltezo_sdk);
      sKeys.put("layout/fragment_user_correction_jaltezo_sdk_0", R.layout.fragment_user_correction_jaltezo_sdk);
    }
  }
}
