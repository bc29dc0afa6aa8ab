/*
 * A no-argument callback that opens the row's group chat route.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.GroupChatRow

class OpenGroupChat(private val open: (Route) -> Unit, private val g: GroupChatRow) : () -> Unit {
    override fun invoke() = open(Route.GroupChat(g.id))
}
