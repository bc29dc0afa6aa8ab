/*
 * Wraps the live-now row as a lazy-list item, forwarding the view model and navigation callback
 * unchanged.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable

import com.valsarel.app.AppViewModel

class LiveNowItem(private val vm: AppViewModel, private val open: (Route) -> Unit) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() { LiveNowRow(vm, open) }
}
