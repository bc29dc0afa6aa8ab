/*
 * Draws action buttons for an event the user does not own: a bookmark toggle and a report flag.
 * Tapping the bookmark writes the flipped saved value into state at once, then calls the API in
 * scope and writes the original event back if that call throws. Tapping the flag shows a toast
 * when the event is already reported and otherwise sets reporting to true.
 */
package com.valsarel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EventScreenActions(
    private val state: MutableState<EventDetail?>,
    private val scope: CoroutineScope,
    private val model: AppViewModel,
    private val reporting: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val event = state.readEventDetail()
        // Nothing is drawn while the detail is still null or when the event belongs to the user.
        if (event == null || event.mine) return
        IconButton(
            onClick = {
                val nextSaved = !event.saved
                state.value = event.copy(saved = nextSaved)
                // Roll back the optimistic toggle if the request fails
                scope.launch {
                    // On failure the event captured before the toggle is written back, replacing
                    // any later change to state.
                    runCatching { model.api.saveEvent(event.id, nextSaved) }
                        .onFailure { state.value = event }
                }
            },
        ) {
            Icon(
                contentDescription = if (event.saved) "Saved" else "Save event",
                imageVector = if (event.saved) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                tint = Liber.rose,
            )
        }
        IconButton(
            onClick = {
                if (event.reported) {
                    model.setToast("You already reported this event")
                } else {
                    reporting.value = true
                }
            },
        ) {
            Text("⚑", Modifier, Liber.muted, 18.sp)
        }
    }

    private fun MutableState<EventDetail?>.readEventDetail(): EventDetail? = value
}
