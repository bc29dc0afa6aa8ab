/*
 * Wraps the profile state banner as a lazy-list item, needing only the view model.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable

import com.valsarel.app.AppViewModel

class ProfileBannerItem(private val vm: AppViewModel) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() { ProfileStateBanner(vm) }
}
