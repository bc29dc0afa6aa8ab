/*
 * Sends a partner invitation through the view model's API, passing the string unchanged.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

suspend fun invitePartnerAction(vm: AppViewModel, e: String) { vm.api.invitePartner(e) }
