package com.belrito.android.common.spans;

import android.text.style.QuoteSpan;

/**
 * The span of a quoted block (HTML blockquote) in a chat message: a quote stripe before the text.
 */
public class BlockquoteSpan extends QuoteSpan {
}
