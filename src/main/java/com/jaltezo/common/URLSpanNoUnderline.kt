/*
 * Keeps URLSpan's link colour and click handling and clears only the underline.
 */
package com.jaltezo.common

import android.text.TextPaint
import android.text.style.URLSpan

/** A link drawn without its underline. */
class URLSpanNoUnderline(url: String?) : URLSpan(url) {
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // Set after super, which turns the underline on.
        ds.isUnderlineText = false
    }
}
