/*
 * Fetches the user's profile into a Compose state holder and reports API failures as a toast.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.MyProfileResp

suspend fun loadMyProfile(vm: AppViewModel, data: MutableState<MyProfileResp?>) {
    try {
        data.value = vm.api.myProfile()
    } catch (e: ApiException) {
        // On ApiException the state keeps its previous value; other exceptions propagate.
        vm.setToast(e.message)
    }
}
