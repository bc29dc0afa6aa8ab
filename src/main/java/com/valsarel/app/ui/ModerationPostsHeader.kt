/*
 * Section heading for the post queue. Its count reads 0 while posts.value is still null, before
 * any load.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.data.ReviewPost

@Composable internal fun LazyItemScope.ModerationPostsHeader(posts: MutableState<List<ReviewPost>?>) {
    SectionTitle("Posts waiting for approval (${posts.value?.size ?: 0})")
}
