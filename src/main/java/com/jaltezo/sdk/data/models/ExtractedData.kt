/*
 * Parcelable holder for one extracted value, read from the JSON key "value", which may be null.
 */
package com.jaltezo.sdk.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ExtractedData(
    @SerializedName("value") val value: String?
) : Parcelable
