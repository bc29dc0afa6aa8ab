/*
 * A click handler that opens the profile route for the reaction's profile handle.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.ReactionEntry

internal class ReactionProfileClick(private val open: (Route) -> Unit, private val r: ReactionEntry) :
    () -> Unit {
    override fun invoke() {
        open(Route.Profile(r.profile.handle))
    }
}
