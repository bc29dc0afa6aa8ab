/*
 * Returns a lambda that calls logout each time it runs.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

fun nameRequiredLogout(vm: AppViewModel): () -> Unit = { vm.logout() }
