/*
 * Acts as a no-argument click callback that saves an existing event, identified by eventId. It
 * passes the event with the model, busy flag, permissions, edit fields, zone, the nullable start,
 * end and deadline times, and onSaved to saveEvent.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventEditFields
import com.valsarel.app.data.EventPermissions
import java.time.LocalDateTime
import java.time.ZoneId

class SaveEventClickHandler(
    val model: AppViewModel,
    val busy: MutableState<Boolean>,
    val eventId: String,
    val onSaved: (String) -> Unit,
    val permissions: EventPermissions,
    val fields: MutableState<EventEditFields>,
    val start: MutableState<LocalDateTime?>,
    val zone: ZoneId,
    val end: MutableState<LocalDateTime?>,
    val deadline: MutableState<LocalDateTime?>,
) : () -> Unit {
    override fun invoke() {
        // Unlike CreateEventClickHandler, this carries an eventId and reports through onSaved.
        saveEvent(model, busy, eventId, onSaved, permissions, fields, start, zone, end, deadline)
    }
}
