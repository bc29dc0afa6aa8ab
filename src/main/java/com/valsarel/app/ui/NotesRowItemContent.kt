/*
 * Draws the note bubble for the profile at a given index, pairing it with its note text and online
 * flag by profile id.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.NoteItem

internal class NotesRowItemContent(
    private val items: List<MiniProfile>,
    private val vm: AppViewModel,
    private val byProfile: Map<String, NoteItem>,
    private val onlineIds: Set<String>,
    private val onFriend: (MiniProfile) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Text stays null when no note is keyed to this id; isMe is always false here.
        NoteBubble(
            vm = vm,
            profile = items[index],
            text = byProfile[items[index].id]?.text,
            isMe = false,
            online = (items[index].id in onlineIds),
            onClick = { onFriend(items[index]) },
        )
    }
}
