/*
 * Asks the user to confirm joining an event through a dialog with an optional message and three
 * required acknowledgements. Confirm sends the join request through vm.run and passes the returned
 * event to onDone. A busy flag is set before the call and cleared in a finally block afterwards.
 * While it is set, Confirm is disabled and dismissing the dialog from outside is ignored.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail
import com.valsarel.app.ui.theme.Liber

@Composable
internal fun JoinDialog(e: EventDetail, vm: AppViewModel, onDone: (EventDetail) -> Unit, onClose: () -> Unit) {
    var note by remember { mutableStateOf("") }
    // All three boxes must be ticked before Confirm is enabled, and they start unticked each time
    // the dialog enters composition.
    var c1 by remember { mutableStateOf(false) }; var c2 by remember { mutableStateOf(false) }; var c3 by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Dismissal by tapping outside or pressing back does nothing while busy, so the dialog cannot
    // close mid-request through that path.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text("Join ${e.title}") },
        text = {
            Column {
                // The note is trimmed before sending, so a message of only spaces goes out as an
                // empty string.
                Field(note, { note = it }, "Message to organiser (optional)", singleLine = false)
                Spacer(Modifier.height(10.dp))
                CheckRow(c1, { c1 = it }, "I understand registration and joining is mandatory", "Я понимаю, что регистрация и участие обязательны")
                CheckRow(c2, { c2 = it }, "I know this event has a possibility of BDSM acts", "Событие может содержать элементы BDSM")
                CheckRow(c3, { c3 = it }, "I accept eventual consequences for my health", "Я принимаю ответственность за своё здоровье")
            }
        },
        confirmButton = { TextButton({ busy = true; vm.run(false, { busy = false },
        { try { onDone(vm.api.requestEvent(e.id, note.trim())) } finally { busy = false } }) },
            enabled = c1 && c2 && c3 && !busy) { Text(if (busy) "Sending…" else "Confirm", color = Liber.rose) } },
        dismissButton = { TextButton(onClose) { Text("Cancel", color = Liber.muted) } }
    )
}
