package com.valsarel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendReq
import com.valsarel.app.data.FriendsResp
import com.valsarel.app.data.Suggestion
import com.valsarel.app.ui.theme.Liber

import kotlinx.coroutines.CoroutineScope

/** The Approve/Decline button row of a request card. */
@Composable
internal fun RowScope.RequestCardButtons(vm: AppViewModel, scope: CoroutineScope, req: FriendReq, data: MutableState<FriendsResp?>, suggestions: MutableState<List<Suggestion>?>) {
    // Both buttons take weight 1f, so they split the row evenly. Each passes its action string and
    // the request's id to act unchanged; approving my partner's request is "approve-send".
    PrimaryButton("Approve", Modifier.weight(1f), onClick = { act(vm, scope, data, suggestions, "approve-send", req.id) })
    GhostButton("Decline", Modifier.weight(1f), color = Liber.danger, onClick = { act(vm, scope, data, suggestions, "decline", req.id) })
}
