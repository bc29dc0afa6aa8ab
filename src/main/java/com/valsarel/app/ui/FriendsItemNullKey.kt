/*
 * Key function that returns null for every item, whatever it holds.
 */
package com.valsarel.app.ui

internal object FriendsItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
