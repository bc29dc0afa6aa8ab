/*
 * Calls resume on the view model's API and does nothing else.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

suspend fun resumeProfileAction(vm: AppViewModel) { vm.api.resume() }
