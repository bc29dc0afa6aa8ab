/*
 * Suspends while the view model's API cancels the couple check.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

internal suspend fun cancelCoupleCheck(vm: AppViewModel) {
    vm.api.cancelCoupleCheck()
}
