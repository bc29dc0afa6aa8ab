/*
 * Turns a key function taking an index and photo bytes into an index-only key lambda.
 */
package com.valsarel.app.ui

private class PhotoReviewItemKey(
    private val key: (Int, ByteArray) -> Any,
    private val items: List<ByteArray>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
