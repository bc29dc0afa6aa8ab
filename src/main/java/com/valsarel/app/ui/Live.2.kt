package com.valsarel.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import kotlinx.coroutines.launch

@Composable
private fun CommentBar(model: AppViewModel, url: String, room: LiveRoom, hostInvited: Boolean) {
    var draft by remember { mutableStateOf("") }
    // Sends launched here are cancelled if this bar leaves the composition.
    val scope = rememberCoroutineScope()

    fun send() {
        val text = draft.trim()
        // A whitespace-only draft sends nothing and stays in the field.
        if (text.isEmpty()) return
        // The field is cleared before the send runs, so it empties at once and nothing here
        // restores the text if the send fails.
        draft = ""
        scope.launch { sendComment(room, model, url, text) }
    }

    fun burst() {
        // The local count rises before sendHeart runs and is not rolled back here.
        room.hearts += 1
        scope.launch { sendHeart(model, url) }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BasicTextField(
            value = draft,
            // Comments are capped at 300 characters.
            onValueChange = { draft = it.take(300) },
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = androidx.compose.ui.graphics.Color.White),
            cursorBrush = androidx.compose.ui.graphics.SolidColor(androidx.compose.ui.graphics.Color.White),
            modifier = Modifier.weight(1f),
            decorationBox = { inner ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(22.dp))
                        .border(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.6f), RoundedCornerShape(22.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    if (draft.isEmpty()) {
                        Text("Comment…", color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f))
                    }
                    inner()
                }
            }
        )
        IconButton(onClick = { send() }) { sendIcon() }
        // Hearts are only offered after the host has invited you.
        if (hostInvited) {
            IconButton(onClick = { burst() }) { heartIcon() }
        }
    }
}

private fun elapsed(start: Long): String {
    // Clamped at zero so a start time ahead of the device clock shows 0:00, not a negative time.
    // Minutes never roll into hours: 3725000 ms gives 3725 s, shown as "62:05".
    val s = ((System.currentTimeMillis() - start) / 1000).coerceAtLeast(0)
    val m = s / 60
    return "%d:%02d".format(m, s % 60)
}
