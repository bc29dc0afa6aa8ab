/*
 * A suspend action that asks the view model's api to dismiss this suggestion by its id, so it must
 * run in a coroutine.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Suggestion

class SuggestionDismissAction(
    private val vm: AppViewModel,
    private val s: Suggestion
) : suspend () -> Unit {
    override suspend fun invoke() {
        vm.api.dismissSuggestion(s.id)
    }
}
