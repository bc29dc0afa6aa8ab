/*
 * Builds a request body from the permissions, edit fields, times and zone, and sends it through
 * model.api.createEvent. It then passes the new event's id to onCreated and resets busy whatever
 * the outcome.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventEditFields
import com.valsarel.app.data.EventPermissions
import java.time.LocalDateTime
import java.time.ZoneId

internal suspend fun createEventAndNotify(
    onCreated: (String) -> Unit,
    model: AppViewModel,
    permissions: EventPermissions,
    fields: MutableState<EventEditFields>,
    startAt: MutableState<LocalDateTime?>,
    zone: ZoneId,
    endAt: MutableState<LocalDateTime?>,
    deadline: MutableState<LocalDateTime?>,
    busy: MutableState<Boolean>,
) {
    try {
        val body = body(permissions, fields, startAt, zone, endAt, deadline, true)
        val created = model.api.createEvent(body)
        // onCreated runs only after createEvent has returned.
        onCreated(created.id)
    } finally {
        busy.value = false
    }
}
