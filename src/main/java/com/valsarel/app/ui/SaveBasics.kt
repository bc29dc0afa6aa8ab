package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Me

suspend fun saveBasics(vm: AppViewModel, me: Me, goal: String, detail: String) {
    // A missing name is sent as an empty string, never null.
    vm.api.setBasics(me.name ?: "", goal, detail)
}
