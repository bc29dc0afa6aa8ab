/*
 * Renders a post through PostCard and hands it a callback that writes any updated post into
 * postState, so whatever reads that state sees the change.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem

internal class PostViewItem(
    private val vm: AppViewModel,
    private val p: PostItem,
    private val open: (Route) -> Unit,
    private val postState: MutableState<PostItem>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        PostCard(
            vm,
            p,
            open,
            remember { { np: PostItem -> postState.value = np } },
        )
    }
}
