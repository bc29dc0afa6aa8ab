/*
 * Puts Approve and Decline buttons side by side in a row, each at weight 1f so they share the
 * width equally. Each click handler is an action object built from this request, the view model,
 * the scope and the shared friends state.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendReq
import com.valsarel.app.data.FriendsResp
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope

internal class RequestCardActions(
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val request: FriendReq,
    private val dataState: MutableState<FriendsResp?>,
) {
    @Composable
    fun RowScope.content() {
        // The remembered handler is rebuilt only when vm, scope or request changes; a new
        // dataState instance alone keeps the old handler.
        PrimaryButton("Approve", Modifier.weight(1f), onClick = remember(vm, scope, request) { IncomingApproveAction(request, vm, scope, dataState, null) })
        GhostButton("Decline", Modifier.weight(1f), color = Liber.danger, onClick = remember(vm, scope, request) { IncomingRejectAction(request, vm, scope, dataState, null) })
    }
}
