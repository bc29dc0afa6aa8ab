/*
 * Click callback that passes a Route.Profile built from the comment's handle to open.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.CommentItem

internal class CommentProfileClick(
    private val comment: CommentItem,
    private val open: (Route) -> Unit
) : () -> Unit {
    override fun invoke() {
        openProfile()
    }

    fun openProfile() {
        // Nothing opens when the comment's handle is null.
        comment.handle?.let { handle ->
            open(Route.Profile(handle))
        }
    }
}
