/*
 * Models a step result that Gson reads from JSON, and makes it Parcelable with Parcelize so it can
 * be passed between Android components. SerializedName binds each property to its JSON key,
 * including keys with spaces such as "Birth Date". Every field is nullable, so a missing key
 * leaves null.
 */
package com.jaltezo.sdk.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class StepResult(
    @SerializedName("document") val document: Document?,
    @SerializedName("has_passed_rules") val hasPassedRules: String?,
    @SerializedName("step_id") val stepId: Int?
): Parcelable {
    /**
     * The issuing country arrives twice, once as a name and once as a code.
     */
    @Parcelize
    data class Document(
        @SerializedName("document_type") val documentType: String?,
        @SerializedName("extracted_fields") val extractedFields: ExtractedFields?,
        @SerializedName("is_recognized") val isRecognized: Boolean?,
        @SerializedName("issuing_country") val issuingCountry: String?,
        @SerializedName("issuing_country_code") val issuingCountryCode: String?
    ) : Parcelable {
        /**
         * These keys must match the JSON exactly, including capitals and spaces.
         */
        @Parcelize
        data class ExtractedFields(
            @SerializedName("Birth Date") val birthDate: ExtractedData?,
            @SerializedName("Document Number") val documentNumber: ExtractedData?,
            @SerializedName("Expiry Date") val expiryDate: ExtractedData?,
            @SerializedName("Full Name") val fullName: ExtractedData?,
            @SerializedName("Full Name Native") val fullNameNative: ExtractedData?
        ) : Parcelable
    }
}
