/*
 * Holds one captured document for a step: an optional bitmap, its MIME type, raw bytes and
 * optional source Uri.
 */
package com.jaltezo.sdk.data.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.jaltezo.common.Constants

data class StepDocument(
    val image: Bitmap?,
    val mimeType: String,
    val byteArray: ByteArray,
    val uri: Uri? = null
) {
    /**
     * PDFs yield null; otherwise a given image wins, else the bytes are decoded again on each
     * read.
     */
    val bitmap: Bitmap?
        get() {
            return if (mimeType == Constants.MIME_TYPE_PDF) {
                null
            } else {
                image ?: BitmapFactory.decodeByteArray(
                    byteArray,
                    0,
                    byteArray.size
                )
            }
        }

    /**
     * Leaves out the bytes and bitmap, printing only type and Uri.
     */
    override fun toString(): String {
        return "mimeType = $mimeType, Uri = $uri"
    }
}
