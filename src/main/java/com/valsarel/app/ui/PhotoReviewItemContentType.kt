/*
 * A content-type lambda that reads items[i], which throws when i is out of range, then returns
 * null.
 */
package com.valsarel.app.ui

private class PhotoReviewItemContentType(
    private val items: List<ByteArray>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
