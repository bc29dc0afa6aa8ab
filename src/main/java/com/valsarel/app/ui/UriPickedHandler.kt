/*
 * Captures a scope, model, id, context and state so that a (Uri?) callback can forward each picked
 * Uri to handlePickedUri.
 */
package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import kotlinx.coroutines.CoroutineScope

class UriPickedHandler(
    val scope: CoroutineScope,
    val model: AppViewModel,
    val id: String,
    val context: Context,
    val state: MutableState<*>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        // A null Uri is passed through unchanged, and the captured values go first.
        handlePickedUri(scope, model, id, context, state, uri)
    }
}
