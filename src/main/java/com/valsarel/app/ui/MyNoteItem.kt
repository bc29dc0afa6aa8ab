package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.valsarel.app.data.MiniProfile

/**
 * Without a saved note the bubble shows "Your note"; a missing kind falls back to SINGLE.
 */
@Composable internal operator fun MyNoteItem.invoke(scope: LazyItemScope) { NoteBubble(vm, vm.me?.let { MiniProfile(it.profileId ?: "", "", it.profileKind ?: "SINGLE") }, mine?.text ?: "Your note", true, false, onClick = { onMine(mine) }) }
