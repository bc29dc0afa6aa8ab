/*
 * Creates a group from the form state, trimming the name, about and city text but sending audience
 * and approval unchanged, then passes the new group's id to the callback.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel

class CreateGroupTask(
    private val vm: AppViewModel,
    private val onCreated: (String) -> Unit,
    private val name: MutableState<String>,
    private val about: MutableState<String>,
    private val city: MutableState<String>,
    private val audience: MutableState<String>,
    private val approval: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val group = vm.api.createGroup(
                name.value.trim(),
                about.value.trim(),
                city.value.trim(),
                audience.value,
                approval.value,
            )
            onCreated(group.id)
        } finally {
            // Runs on failure too, so busy is cleared while the exception still reaches the
            // caller.
            busy.value = false
        }
    }
}
