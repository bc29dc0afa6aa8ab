/*
 * Shows one moderation list entry by looking up the media item at a lazy-list index and handing
 * it, with the view model, scope and shared state holders, to ModerationScreenMediaCardContent
 * inside a Card.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ReviewMedia
import com.valsarel.app.data.ReviewPost
import kotlinx.coroutines.CoroutineScope

class ModerationItemContent(private val items: List<ReviewMedia>, private val vm: AppViewModel, private val scope: CoroutineScope, private val mediaState: MutableState<List<ReviewMedia>?>, private val postsState: MutableState<List<ReviewPost>?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        Card {
            ModerationScreenMediaCardContent(item, vm, scope, mediaState, postsState)
        }
    }
}
