package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valsarel.app.data.EventPermissions

// The category chip row — "Any" plus one chip per category from the event permissions.
internal class EventsCategoryChips(
    private val category: MutableState<String?>,
    private val perms: MutableState<EventPermissions?>,
) {
    @Composable
    operator fun invoke() {
        // A null category means no category filter, which selects "Any".
        Chip("Any", category.value == null, remember { { category.value = null } })
        // Only "Any" shows while perms is null or has no categories.
        perms.value?.categories?.forEach { c ->
            Chip(c.label, category.value == c.id, remember(c) { { category.value = c.id } })
        }
    }
}
