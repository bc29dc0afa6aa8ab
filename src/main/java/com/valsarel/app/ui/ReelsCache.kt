/*
 * Keeps reels and paging values in Compose snapshot state, so reading composables recompose on
 * change.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.valsarel.app.data.PostItem

/** Reels list + paging state. */
class ReelsCache {
    /**
     * Mutating the list in place notifies readers; no reassignment needed.
     */
    val reels = mutableStateListOf<PostItem>()
    var cursor by mutableStateOf<String?>(null)
    var loaded by mutableStateOf(false)
    var page by mutableIntStateOf(0)
}
