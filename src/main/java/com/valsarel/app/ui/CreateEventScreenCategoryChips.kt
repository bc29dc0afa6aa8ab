/*
 * Renders one Chip per category in the permissions and marks the chip selected when its id matches
 * the current category. Tapping a chip writes that id into the shared fields.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valsarel.app.data.EventEditFields
import com.valsarel.app.data.EventPermissions

@Composable
internal fun CategoryChips(
    permissions: EventPermissions,
    state: MutableState<EventEditFields>,
) {
    permissions.categories.forEach { category ->
        val selected = state.value.category == category.id
        Chip(
            category.label,
            selected,
            remember(category) {
                { state.value = state.value.copy(category = category.id) }
            },
        )
    }
}
