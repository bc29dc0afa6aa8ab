package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel

class CreateGroupTask(
    private val vm: AppViewModel,
    private val onCreated: (String) -> Unit,
    private val nameDelegate: MutableState<String>,
    private val aboutDelegate: MutableState<String>,
    private val cityDelegate: MutableState<String>,
    private val audienceDelegate: MutableState<String>,
    private val approvalDelegate: MutableState<Boolean>,
    private val busyDelegate: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // Name, about and city are trimmed before sending, while audience is sent exactly as
            // stored.
            val group = vm.api.createGroup(
                nameDelegate.value.trim(),
                aboutDelegate.value.trim(),
                cityDelegate.value.trim(),
                audienceDelegate.value,
                approvalDelegate.value,
            )
            onCreated(group.id)
        } finally {
            busyDelegate.value = false
        }
    }
}
