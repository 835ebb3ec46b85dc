/*
 * Integer ids of bindable names, matching the BrIdLookup entries.
 */
package com.solletor.partner;

public class BR {
  public static final int _all = 0;

  public static final int viewModel = 1;
}
