/*
 * Calls the API's leave; any exception it throws reaches the caller.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

suspend fun invitePartnerLeave(vm: AppViewModel) { vm.api.leave() }
