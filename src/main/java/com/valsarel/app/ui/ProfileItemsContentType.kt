/*
 * Turns a per-item content-type lambda into one that takes an index into items.
 */
package com.valsarel.app.ui

private fun ProfileItemsContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { ix -> contentType(items[ix]) }
