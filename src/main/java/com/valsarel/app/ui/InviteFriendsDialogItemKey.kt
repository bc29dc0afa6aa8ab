/*
 * Maps an index to the key computed for the item there.
 */
package com.valsarel.app.ui

internal class InviteFriendsDialogItemKey(
        private val key: ((item: Any?) -> Any),
        private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
