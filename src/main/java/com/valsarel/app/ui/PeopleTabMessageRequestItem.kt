/*
 * Renders the message request at a given lazy-list index as a RequestCard. The card gets the
 * request's profile, its own message and a fixed notice about the partner starting the request.
 * OpenProfileOfSentRequest handles the card's actions. The body shows RequestCardButtons with the
 * shared coroutine scope and state holders.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendReq
import com.valsarel.app.data.FriendsResp
import com.valsarel.app.data.Suggestion
import kotlinx.coroutines.CoroutineScope

internal class PeopleTabMessageRequestItem(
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
        // index must be within items, or this lookup throws IndexOutOfBoundsException.
        val entry = items[index]
        val profile = entry.toProfile
        // Waiting requests pass null here instead of the request's message.
        val message = entry.message
        // The third argument carries the request's message, and the fourth is the fixed notice.
        // PeopleTabWaitingRequestItem passes null and a waitingFor text in these places instead.
        RequestCard(
            vm,
            profile,
            message,
            "Your partner started this request. It goes out only if you agree.",
            actions = OpenProfileOfSentRequest(open, entry),
            body = { RequestCardButtons(vm, coroutineScope, entry, dataState, suggestionsState) },
        )
    }
}
