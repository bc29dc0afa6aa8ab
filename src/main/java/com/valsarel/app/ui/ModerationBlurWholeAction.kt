/*
 * Sends one face box covering the whole of photo m, then reloads the moderation lists through the
 * onOk hook of vm.run.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ReviewMedia
import com.valsarel.app.data.ReviewPost
import kotlinx.coroutines.CoroutineScope

internal class ModerationBlurWholeAction(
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
      // One box over the whole photo; 4000 stands in for an unknown size.
      val w = (m.width ?: 4000).toFloat()
      val h = (m.height ?: 4000).toFloat()
      // The box starts at 0,0 and reaches the full width and height, so a 1200x800 photo sends 0,
      // 0, 1200, 800.
      vm.api.markFaces(mediaId = m.id, boxes = listOf(floatArrayOf(0f, 0f, w, h)))
    }
  }
}
