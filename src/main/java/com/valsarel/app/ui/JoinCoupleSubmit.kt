/*
 * Passes the code to the API untrimmed; exceptions reach the caller.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

suspend fun joinCoupleSubmit(vm: AppViewModel, code: String) { vm.api.joinCouple(code) }
