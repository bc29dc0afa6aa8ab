/*
 * Turns a granted-or-denied Boolean into a call to handleResult, forwarding the view model, scope,
 * context and the status and busy states with it.
 */
package com.valsarel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ContactsStatus
import kotlinx.coroutines.CoroutineScope

internal class SocialResultCallback(
    private val model: AppViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val status: MutableState<ContactsStatus?>,
    private val busy: MutableState<Boolean>
) : Function1<Boolean, Any?> {
    /**
     * The Any? return type simply passes on whatever handleResult returns.
     */
    override fun invoke(granted: Boolean): Any? = handleResult(model, scope, context, status, busy, granted)
}
