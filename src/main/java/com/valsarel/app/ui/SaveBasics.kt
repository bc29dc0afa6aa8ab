package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel

/** Sends the trimmed name, the chosen gender and the checked date of birth to the backend. */
suspend fun saveBasics(
    vm: AppViewModel,
    dobCheck: Result<String>?,
    name: MutableState<String>,
    gender: MutableState<String?>,
) {
    // Throws if no gender is picked, dobCheck is null, or dobCheck holds a failure.
    vm.api.setBasics(name.value.trim(), gender.value!!, dobCheck!!.getOrThrow())
}
