/*
 * Sends the fields gathered by the partner form to the backend.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

suspend fun savePartnerDetails(vm: AppViewModel, form: PartnerForm) {
    vm.api.setPartnerDetails(form.fields())
}
