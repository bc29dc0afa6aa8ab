/*
 * Sends copies of the current desires and limits lists to the backend through the view model's
 * api.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel

suspend fun saveDesires(vm: AppViewModel, desires: SnapshotStateList<String>, limits: SnapshotStateList<String>) {
    vm.api.setDesires(desires.toList(), limits.toList())
}
