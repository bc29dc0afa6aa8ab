/*
 * Renders one chip per entry in a discover item's common list, each labelled through the view
 * model's catalog.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.DiscoverItem
import com.valsarel.app.data.Labels

internal class DiscoverChips(private val item: DiscoverItem, private val vm: AppViewModel) {
  @Composable
  operator fun invoke() {
        // An empty common list draws no chips.
        item.common.forEach { d -> Chip(Labels.desire(d, vm.catalog), true) }
  }
}
