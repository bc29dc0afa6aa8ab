package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendsResp
import kotlinx.coroutines.CoroutineScope

/**
 * Gives a two-string callback a class form; both strings go to act unchanged and in
 * order.
 */
internal class ActReference(
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val dataState: MutableState<FriendsResp?>,
) : (String, String) -> Unit {
    override fun invoke(action: String, id: String) { act(vm, scope, dataState, null, action, id) }
}
