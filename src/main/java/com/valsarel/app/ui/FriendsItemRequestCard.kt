/*
 * Draws one sent request in a lazy list as a RequestCard showing the recipient's profile, the
 * message and a fixed note about the partner's consent. Tapping opens the recipient's profile
 * through a remembered OpenProfileOfSentRequest. The card's actions come from RequestCardActions
 * built for this item.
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

internal class FriendsItemRequestCard(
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
        // The request is read once, so the profile, message, tap callback and actions all refer to
        // the same entry.
        val item = items[index]
        RequestCard(
            vm,
            item.toProfile,
            item.message,
            "Your partner started this request. It goes out only if you agree.",
            remember(open, item) {
                OpenProfileOfSentRequest(
                    open,
                    item,
                )
            },
            {
                with(RequestCardActions(vm, coroutineScope, item, data)) { content() }
            },
        )
    }
}
