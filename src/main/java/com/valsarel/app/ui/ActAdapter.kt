/*
 * Wraps act as a two-argument function value that captures the view model, scope and both state
 * holders, so a caller passes only the action and id.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

internal class ActAdapter(
    private val vm: AppViewModel,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val data: androidx.compose.runtime.MutableState<com.valsarel.app.data.FriendsResp?>,
    private val suggestions: androidx.compose.runtime.MutableState<List<com.valsarel.app.data.Suggestion>?>,
) : (String, String) -> Unit {
    override fun invoke(action: String, id: String) {
        act(vm, scope, data, suggestions, action, id)
    }
}
