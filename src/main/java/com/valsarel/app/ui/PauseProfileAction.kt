/*
 * Calls pause on the view model's API; MeScreenActions runs it through vm.run.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

suspend fun pauseProfileAction(vm: AppViewModel) { vm.api.pause() }
