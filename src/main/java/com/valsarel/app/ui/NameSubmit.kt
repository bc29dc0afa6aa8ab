/*
 * Sends the name trimmed, so " a b " goes out as "a b".
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

suspend fun nameSubmit(vm: AppViewModel, name: String) { vm.api.setName(name.trim()) }
