/*
 * Shows the photo-check heading with the number of pending media, and a null list counts as 0.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.data.ReviewMedia

internal class ModerationPhotosTitleItem(private val media: MutableState<List<ReviewMedia>?>) {
  @Composable
  operator fun LazyItemScope.invoke() {
    SectionTitle("Photos waiting for a face check (${media.value?.size ?: 0})")
  }
}
