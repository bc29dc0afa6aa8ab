/*
 * A suspend action that sends a request for this suggestion's id through the view model's api,
 * with null as the second argument.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Suggestion

class SuggestionSendRequest(
    private val vm: AppViewModel,
    private val s: Suggestion
) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.api.sendRequest(s.id, null)
    }
}
