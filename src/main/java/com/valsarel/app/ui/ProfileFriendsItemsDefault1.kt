/*
 * A shared function that ignores its argument and always returns null.
 */
package com.valsarel.app.ui

object ProfileFriendsItemsDefault1 : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
