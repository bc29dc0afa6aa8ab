/*
 * Acts as a no-argument click callback for publishing a new event. It hands the model, busy flag,
 * permissions, edit fields, zone, the start, end and deadline times, and onCreated to
 * publishEvent.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventEditFields
import com.valsarel.app.data.EventPermissions
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The start, end and deadline times are nullable, so any of them may be unset when the click
 * happens.
 */
class CreateEventClickHandler(
    val model: AppViewModel,
    val busy: MutableState<Boolean>,
    val onCreated: (String) -> Unit,
    val permissions: EventPermissions,
    val fields: MutableState<EventEditFields>,
    val start: MutableState<LocalDateTime?>,
    val zone: ZoneId,
    val end: MutableState<LocalDateTime?>,
    val deadline: MutableState<LocalDateTime?>,
) : () -> Unit {
    override fun invoke() {
        publishEvent(model, busy, onCreated, permissions, fields, start, zone, end, deadline)
    }
}
