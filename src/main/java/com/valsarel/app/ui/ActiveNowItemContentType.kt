/*
 * Turns an index into the content type of that item.
 */
package com.valsarel.app.ui

class ActiveNowItemContentType(
val contentType: (Any?) -> Any?, val items: List<Any?>
) : Function1<Int, Any?> {
override fun invoke(index: Int): Any? {
    return contentType(items[index])
}
}
