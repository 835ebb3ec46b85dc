/*
 * Has no members and carries only the data binding BindingBuildInfo annotation.
 */
package com.solletor.partner;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingTriggerClass {
}
