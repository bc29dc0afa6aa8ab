package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

/** In MAKE mode makes a couple from the partner form, otherwise leaves. */
suspend fun submitPartnerAction(mode: String, vm: AppViewModel, makePartner: PartnerForm) {
    // Any mode other than exactly MAKE calls leave, whatever the form holds.
    if (mode == "MAKE") vm.api.makeCouple(makePartner.fields()) else vm.api.leave()
}
