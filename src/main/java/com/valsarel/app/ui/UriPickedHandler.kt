/*
 * Captures a scope, model, id, context and state so that a (Uri?) callback can forward each picked
 * Uri to handlePickedUri.
 */
package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/** A photo picked for the event [id] is added to it, and [state] shows the event with it; no pick, nothing happens. */
fun handlePickedUri(scope: CoroutineScope, model: AppViewModel, id: String, context: Context, state: MutableState<*>, uri: Uri?) {
    @Suppress("UNCHECKED_CAST")
    if (uri != null) scope.launch { addEventPhoto(model, id, context, uri, state as MutableState<EventDetail?>) }
}
