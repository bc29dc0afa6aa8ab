/*
 * Draws account actions inside a column: a pause button for active profiles, a leave-or-close
 * button and a log-out link. Leaving only raises the shared confirmLeave flag, which the caller
 * owns and reads.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MyProfile
import com.valsarel.app.ui.theme.Liber

internal class MeScreenActions(
    private val profile: MyProfile,
    private val vm: AppViewModel,
    private val reload: () -> Unit,

        private val confirmLeave: MutableState<Boolean>
) {
    @Composable

    operator fun ColumnScope.invoke() {
        // Pause appears only for status ACTIVE; other statuses show just the leave and log-out
        // actions.
        if (profile.status == "ACTIVE") {
            // Refreshes `me` after the pause and passes reload along with it.
            GhostButton(
                "⏸  Pause profile now",
                Modifier.fillMaxWidth(),
                color = Liber.warn,
                onClick = { vm.run(true, reload) { pauseProfileAction(vm) } },
            )
        }
        // The label follows the profile kind, but either way the click only sets the flag, so this
        // button calls no API itself.
        GhostButton(
            if (profile.kind == "COUPLE") "Leave couple profile (withdraw consent)" else "Close my profile",
            Modifier.fillMaxWidth(),
            color = Liber.danger,
            onClick = { confirmLeave.value = true },
        )
        // Logs out at once, with no confirmation step.
        TextButton(
            onClick = vm::logout,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Log out", color = Liber.muted) }
    }
}
