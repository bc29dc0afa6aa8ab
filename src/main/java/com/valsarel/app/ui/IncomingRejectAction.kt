/*
 * Binds one request to act as a click callback that sends "reject" with its id. This is the same
 * call CancelRequestAction makes.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendReq
import com.valsarel.app.data.FriendsResp
import com.valsarel.app.data.Suggestion
import kotlinx.coroutines.CoroutineScope

internal class IncomingRejectAction(private val req: FriendReq, private val vm: AppViewModel, private val scope: CoroutineScope, private val data: MutableState<FriendsResp?>, private val suggestions: MutableState<List<Suggestion>?>?) : () -> Unit {
    /**
     * req.id is read when clicked, from the request captured at construction.
     */
    override fun invoke() = act(
        vm,
        scope,
        data,
        suggestions,
        "reject",
        req.id,
    )
}
