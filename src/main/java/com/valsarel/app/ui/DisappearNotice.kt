/*
 * Renders a centred, muted, small-text notice as a lazy-list item saying how long new messages in
 * the conversation last before disappearing.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valsarel.app.data.Conversation
import com.valsarel.app.ui.theme.Liber

internal class DisappearNotice(private val c: Conversation?) {
    /**
     * Only disappearHours of exactly 168 shows "7 days"; any other value, or a null conversation,
     * shows "24 hours".
     */
    @Composable
    operator fun LazyItemScope.invoke() = Text(
        "⏱ New messages disappear after " +
            "${if (c?.disappearHours == 168) "7 days" else "24 hours"}.",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        color = Liber.muted,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}
