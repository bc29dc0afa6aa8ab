package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsarel.app.data.NoteItem
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.StoryGroup
import com.valsarel.app.data.Suggestion

/**
 * The Home feed state, held outside the screen's own composition. It lives
 * in memory only.
 */
class HomeFeedCache {
    /**
     * Snapshot state: changes here and below recompose whatever reads them.
     */
    val posts = mutableStateListOf<PostItem>()
    var stories by mutableStateOf<List<StoryGroup>>(emptyList())
    var suggestions by mutableStateOf<List<Suggestion>>(emptyList())
    var nearby by mutableStateOf<List<Suggestion>>(emptyList())
    var nearbyCity by mutableStateOf<String?>(null)
    var cursor by mutableStateOf<String?>(null)
    var loaded by mutableStateOf(false)

    /** New posts held apart from [posts] until they are shown. */
    var waiting by mutableStateOf<List<PostItem>>(emptyList())

    /** The notes row's notes, which the + menu's note dialog reloads too. */
    val notes = mutableStateOf<List<NoteItem>>(emptyList())
    /**
     * Held here, not remembered in the screen, so scroll position survives leaving composition.
     */
    val list = LazyListState()
}
