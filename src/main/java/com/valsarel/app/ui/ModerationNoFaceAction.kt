/*
 * Sends an empty box list for media m, then reloads the moderation lists through the onOk hook of
 * vm.run.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ReviewMedia
import com.valsarel.app.data.ReviewPost
import kotlinx.coroutines.CoroutineScope

internal class ModerationNoFaceAction(
  private val vm: AppViewModel,
  private val scope: CoroutineScope,
  private val media: MutableState<List<ReviewMedia>?>,
  private val posts: MutableState<List<ReviewPost>?>,
  private val m: ReviewMedia,
) : Function0<Unit> {
  override fun invoke() {
    vm.run(
      onOk = { loadModeration(scope, vm, media, posts) },
    ) {
      // The empty list is what separates this action from the whole-photo one, which sends a
      // full-size box.
      vm.api.markFaces(m.id, emptyList())
    }
  }
}
