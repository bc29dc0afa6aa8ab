/*
 * Content-type function that ignores its item and always returns null.
 */
package com.valsarel.app.ui

internal object FriendsItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
