/*
 * Builds a lazy-list item with an empty-posts message, prompting a first post on one's own
 * profile.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun emptyPostsItem(isSelf: Boolean): @Composable LazyItemScope.() -> Unit = {
                Empty(if (isSelf) "Share your first post." else "No posts yet.")
}
