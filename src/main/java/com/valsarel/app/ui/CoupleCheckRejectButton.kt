/*
 * Draws a Reject text button; a tap sets the shared rejecting state to false, then calls decide
 * with the view model, close callback, item, note and false.
 */
package com.valsarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.CoupleCheckItem

@Composable
internal fun CoupleCheckRejectButton(
    vm: AppViewModel,
    onClose: () -> Unit,
    item: CoupleCheckItem,
    rejecting: MutableState<Boolean>,
    note: MutableState<String>,
) {
    TextButton(onClick = {
        rejecting.value = false
        decide(vm, onClose, item, note, false)
    }) { Text("Reject") }
}
