/*
 * Wraps the profile strength card as a lazy-list item, forwarding the view model and navigation
 * callback.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable

import com.valsarel.app.AppViewModel

class ProfileStrengthItem(private val vm: AppViewModel, private val open: (Route) -> Unit) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() { ProfileStrengthCard(vm, open) }
}
