/*
 * Wraps the approve-post call as a reusable click-handler object that reloads both moderation
 * queues after it succeeds.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ReviewMedia
import com.valsarel.app.data.ReviewPost
import kotlinx.coroutines.CoroutineScope

private class ModerationPostAction(
    private val blurred: Boolean,
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val media: MutableState<List<ReviewMedia>?>,
    private val posts: MutableState<List<ReviewPost>?>,
    private val post: ReviewPost,
) : () -> Unit {
    override fun invoke() {
        // When blurred is false, invoking does nothing. Otherwise it approves the post and then
        // reloads.
        if (blurred) {
            vm.run(onOk = { loadModeration(scope, vm, media, posts) }) { vm.api.decidePost(post.id, true) }
        }
    }
}
