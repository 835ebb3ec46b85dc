/*
 * Maps layout tags and bindable ids for this module, which registers no layouts of its own.
 * Binding of library layouts is left to the two mappers from collectDependencies, and both
 * getDataBinder overloads return null.
 */
package com.solletor.partner;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  // Layout ids this module binds; empty here
  public static final SparseIntArray LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Layouts from the base adapters and the JalteZo SDK are bound by these mappers.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.jaltezo.sdk.DataBinderMapperImpl());
    return result;
  }

  @Override
  public String convertBrIdToString(int id) {
    // Ids 0 and 1 resolve to their names, and SparseArray.get gives null for any other id.
    return BrIdLookup.KEYS.get(id);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, so a layout id absent from the empty table
    // skips the tag check.
    if (LAYOUT_ID_LOOKUP.get(layoutId) > 0 && view.getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // A tag not in the map returns 0, the same value as a null tag.
    Integer tmpVal = LayoutIdLookup.KEYS.get(tag);
    return tmpVal != null ? tmpVal.intValue() : 0;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Only the first view's tag is checked, and a null or empty array goes straight to returning
    // null.
    if (views != null && views.length != 0 && LAYOUT_ID_LOOKUP.get(layoutId) > 0 && views[0].getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  public static class LayoutIdLookup {
    public static final HashMap<String, Integer> KEYS = new HashMap<>(0);
  }

  public static class BrIdLookup {
    public static final SparseArray<String> KEYS = new SparseArray<>(2);

    static {
      KEYS.put(0, "_all");
      KEYS.put(1, "viewModel");
    }
  }
}
