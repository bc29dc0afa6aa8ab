/*
 * Adds CoupleChecksSection as a single lazy-list item, handing it the view model unchanged.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel

internal class ModerationCoupleChecksItem(private val vm: AppViewModel) {
  @Composable
  operator fun LazyItemScope.invoke() {
    CoupleChecksSection(vm)
  }
}
