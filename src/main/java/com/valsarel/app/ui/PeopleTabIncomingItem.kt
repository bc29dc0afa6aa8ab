/*
 * Renders the incoming friend request at a given lazy-list index. invoke fetches the request from
 * items by index and passes it to IncomingCard with an ActAdapter that shares this class's
 * coroutine scope and state holders.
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

internal class PeopleTabIncomingItem(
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
        val request = items[index]
        // ActAdapter is built again on each recomposition from the scope and the two state holders
        // given to this class.
        IncomingCard(
            vm,
            request,
            open,
            ActAdapter(vm, coroutineScope, dataState, suggestionsState),
        )
    }
}
