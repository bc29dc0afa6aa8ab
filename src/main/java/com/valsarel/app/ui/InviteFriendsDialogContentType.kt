/*
 * Maps an index to the content type computed for the item there.
 */
package com.valsarel.app.ui

private class InviteFriendsDialogContentType(
        private val contentType: ((item: Any?) -> Any?),
        private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
