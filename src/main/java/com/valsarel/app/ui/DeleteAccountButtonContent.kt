/*
 * Renders the final delete-account button, which unlocks only when the typed text matches DELETE
 * exactly (case-sensitive) and stays disabled with a progress label while a delete is running.
 */
package com.valsarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valsarel.app.AppViewModel
import com.valsarel.app.ui.theme.Liber

internal class DeleteAccountButtonContent(
  private val vm: AppViewModel,
  private val busy: MutableState<Boolean>,
  private val open: MutableState<Boolean>,
  private val typed: MutableState<String>,
) {
  @Composable
  operator fun invoke() {
    val onClick: () -> Unit =
      remember(vm) {
        {
          busy.value = true
          vm.deleteAccount {
            open.value = false
          }.invokeOnCompletion {
            // Runs however the job ends, so a failed delete also clears busy and re-enables the
            // button.
            busy.value = false
          }
        }
      }
    // Checking busy here blocks a second tap from starting another delete.
    TextButton(
      onClick = onClick,
      enabled = typed.value == "DELETE" && !busy.value,
    ) {
      Text(
        if (busy.value) {
          "Deleting…"
        } else {
          "Delete for good"
        },
        color = Liber.danger,
      )
    }
  }
}
