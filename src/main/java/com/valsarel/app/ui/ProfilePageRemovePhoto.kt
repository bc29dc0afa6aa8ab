/*
 * Removes the photo selected by which through the API, then toasts the reply's message.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

suspend fun profilePageRemovePhoto(vm: AppViewModel, which: String) {
    vm.setToast(vm.api.removeProfilePhoto(which).message)
}
