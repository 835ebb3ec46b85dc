/*
 * Replaces every URLSpan in a Spannable with a URLSpanNoUnderline over the same start and end,
 * keeping each link's URL.
 */
package com.jaltezo.common

import android.text.Spannable
import android.text.style.URLSpan

fun RemoveUnderlines(p_Text: Spannable) {
    val end = p_Text.length
    // Spans are collected up front, so removing and adding spans inside the loop does not change
    // what is iterated.
    val urls = p_Text.getSpans(0, end, URLSpan::class.java)
    for (span in urls) {
        val start = p_Text.getSpanStart(span)
        val end = p_Text.getSpanEnd(span)
        p_Text.removeSpan(span)
        p_Text.setSpan(URLSpanNoUnderline(span.url), start, end, 0)
    }
}
