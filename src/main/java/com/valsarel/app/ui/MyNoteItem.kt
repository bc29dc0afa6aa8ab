package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.NoteItem

/** My bubble at the start of the notes row: [mine] is my note, if I have one. */
class MyNoteItem(val vm: AppViewModel, val mine: NoteItem?, val onMine: (NoteItem?) -> Unit)

/**
 * Without a saved note the bubble shows "Your note"; a missing kind falls back to SINGLE.
 */
@Composable internal operator fun MyNoteItem.invoke(scope: LazyItemScope) { NoteBubble(vm, vm.me?.let { MiniProfile(it.profileId ?: "", "", it.profileKind ?: "SINGLE") }, mine?.text ?: "Your note", true, false, onClick = { onMine(mine) }) }
