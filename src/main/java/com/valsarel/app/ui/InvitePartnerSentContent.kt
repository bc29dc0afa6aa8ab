/*
 * Draws the invite confirmation inside a Column scope: a title naming where the invite went, then
 * muted next-step instructions.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.ui.theme.Liber

/** The sent confirmation: who the invite went to, and what happens next. */
class InvitePartnerSentContent(private val sentTo: MutableState<String?>) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // A value containing "@" counts as an email and is shown in full. Any other value is shown
        // after four dots, so "1234" gives "number ending ••••1234". sentTo must be non-null here,
        // or the !! throws.
        val who = if (sentTo.value!!.contains("@")) {
            "Invite sent to ${sentTo.value}"
        } else {
            "Invite sent to the number ending ••••${sentTo.value}"
        }
        Text(who, style = MaterialTheme.typography.titleMedium)
        Text(
            "1. Your partner opens Vyorify on their own phone\n" +
                "2. Logs in with that email (Gmail: Continue with Google)\n" +
                "3. Taps Accept\n\n" +
                "This screen opens your couple profile by itself the moment they accept.",
            color = Liber.muted,
        )
    }
}
