/*
 * Opens the group info route for the held card's id when invoked.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.GroupCard

internal class OpenGroupCallback(
    private val open: (Route) -> Unit,
    private val g: GroupCard,
) : Function0<Unit> {
    override fun invoke() {
        open(Route.GroupInfo(g.id));
    }
}
