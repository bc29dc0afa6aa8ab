/*
 * Shows a button that clears couple and runs submitPartnerAction for mode through vm.run.
 */
package com.valsarel.app.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valsarel.app.AppViewModel

@Composable
fun MeScreenButton(vm: AppViewModel, reload: () -> Unit, mode: String, makePartner: PartnerForm, couple: MutableState<String?>) {
    // The lambda is remembered per vm, reload and mode, so makePartner and couple are the ones
    // captured when it was created.
    val onClick: () -> Unit = remember(vm, reload, mode) {
        {
            couple.value = null
            vm.run(true, reload) {
                submitPartnerAction(
                    mode = mode,
                    vm = vm,
                    makePartner = makePartner,
                )
            }
        }
    }
    // Enabled unless mode is MAKE and makePartner is incomplete.
    TextButton(
        onClick = onClick,
        enabled = mode != "MAKE" || makePartner.complete,
    ) {
        MeScreenButtonText(mode, makePartner)
    }
}
