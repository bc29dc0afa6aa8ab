/*
 * Renders the cancel control inside a row supplied by the caller. The button takes a weighted
 * share of the row's width, uses the muted theme colour and runs a remembered CancelRequestAction
 * when pressed.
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
import com.valsarel.app.data.Suggestion
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope

/** "Cancel request" ghost button. Cancelling is just a reject. */
internal class CancelRequestRowContent(private val vm: AppViewModel, private val scope: CoroutineScope, private val req: FriendReq, private val data: MutableState<FriendsResp?>, private val suggestions: MutableState<List<Suggestion>?>?) {
    /**
     * The remembered action is keyed on vm, scope and req only, so passing new data or suggestions
     * state objects later keeps the ones captured first.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) = GhostButton("Cancel request", with(rowScope) {
        // weight exists only inside RowScope, which is why the modifier is built within
        // with(rowScope).
        Modifier.weight(1f)
    }, Liber.muted, remember(vm, scope, req) { CancelRequestAction(req, vm, scope, data, suggestions) })
}
