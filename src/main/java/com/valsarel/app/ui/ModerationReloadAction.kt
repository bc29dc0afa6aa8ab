/*
 * Wraps loadModeration as a no-argument callback, reusing the same scope, view model and state
 * holders on every call.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ReviewMedia
import com.valsarel.app.data.ReviewPost
import kotlinx.coroutines.CoroutineScope

internal class ModerationReloadAction(
  private val scope: CoroutineScope,
  private val vm: AppViewModel,
  private val media: MutableState<List<ReviewMedia>?>,
  private val posts: MutableState<List<ReviewPost>?>,
) : Function0<Unit> {
  override fun invoke() = loadModeration(scope, vm, media, posts)
}
