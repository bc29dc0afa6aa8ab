package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendReq
import com.valsarel.app.data.FriendsResp
import com.valsarel.app.data.Suggestion
import kotlinx.coroutines.CoroutineScope

/**
 * These are rows labelled "Waiting for them" ("Waiting for your partner" while my partner has yet to
 * approve it). Unlike message requests, the card gets null instead of the request's message.
 */
internal class PeopleTabWaitingRequestItem(
    private val items: List<FriendReq>,
    private val vm: AppViewModel,
    private val open: (Route) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val dataState: MutableState<FriendsResp?>,
    private val suggestionsState: MutableState<List<Suggestion>?>,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val request = items[index]
        val profile = request.toProfile
        RequestCard(
            vm,
            profile,
            null,
            waitingFor(request),
            actions = OpenProfileOfSentRequest(open, request),
            body = { CancelRequestRowContent(vm, coroutineScope, request, dataState, suggestionsState)(this) },
        )
    }
}
