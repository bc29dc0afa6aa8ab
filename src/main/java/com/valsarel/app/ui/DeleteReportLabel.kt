/*
 * Picks the danger-coloured label for a message action row. Own messages get a delete label that
 * switches to confirmation wording while confirmDelete is true, and other messages get a report
 * label.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.valsarel.app.data.ChatMessage
import com.valsarel.app.ui.theme.Liber

class DeleteReportLabel(
    private val message: ChatMessage,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Label() {
        // fromMe decides between delete and report.
        val s = if (message.fromMe) {
            if (confirmDelete.value) "Yes, delete for everyone" else "🗑  Delete"
        } else "⚑  Report"
        Text(s, Modifier.fillMaxWidth(), color = Liber.danger)
    }
}
