/*
 * Turns one request into a no-argument click callback that passes the shared act helper the
 * "reject" action and the request's id.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendReq
import com.valsarel.app.data.FriendsResp
import com.valsarel.app.data.Suggestion
import kotlinx.coroutines.CoroutineScope

internal class CancelRequestAction(private val req: FriendReq, private val vm: AppViewModel, private val scope: CoroutineScope, private val data: MutableState<FriendsResp?>, private val suggestions: MutableState<List<Suggestion>?>?) : () -> Unit {
    /**
     * Makes the same call as IncomingRejectAction, passing the screen data and the optional
     * suggestion state through unchanged.
     */
    override fun invoke() = act(vm, scope, data, suggestions, "reject", req.id)
}
