/*
 * Passes text t to the API's setNote, suspending until it returns.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

internal suspend fun saveNote(vm: AppViewModel, t: String) { vm.api.setNote(t) }
