/*
 * A function that ignores its argument and always returns null.
 */
package com.valsarel.app.ui

internal object InviteFriendsDialogNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
