/*
 * Draws one row of a lazy list of incoming requests. It looks up the request by the list's index
 * in the captured items and shows an IncomingCard, with an ActReference built from the view model,
 * scope and screen state.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.FriendReq
import com.valsarel.app.data.FriendsResp
import kotlinx.coroutines.CoroutineScope

internal class FriendsIncomingItemContent(
    private val items: List<FriendReq>,
    private val vm: AppViewModel,
    private val open: (Route) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val data: MutableState<FriendsResp?>,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list and must be below items.size, or the lookup throws.
        IncomingCard(
            vm,
            items[index],
            open,
            remember(vm, coroutineScope) {
                // Keyed on vm and coroutineScope, so the same ActReference survives recomposition.
                // data is not a key.
                ActReference(
                    vm,
                    coroutineScope,
                    data,
                )
            },
        )
    }
}
