/*
 * Maps capture type, media source and capture method choices to the text values held in meta.
 */
package com.jaltezo.sdk.data.models

internal enum class MetaData(val meta: String) {
    CAPTURE_TYPE_AUTO("auto"),
    CAPTURE_TYPE_MANUAL("manual"),
    MEDIA_SOURCE_CAMERA("camera"),
    MEDIA_SOURCE_GALLERY("file-upload"),
    CAPTURE_METHOD_QUALITY("quality"),
    CAPTURE_METHOD_OCR("ocr");
}
