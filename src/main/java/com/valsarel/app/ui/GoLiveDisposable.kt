package com.valsarel.app.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel
import com.valsarel.app.live.LivePublisher

/**
 * On dispose, lets the screen turn off again, stops publishing and ends the live if one
 * was started.
 */
internal fun goLiveDisposable(
    view: View,
    publisher: LivePublisher,
    liveId: MutableState<String?>,
    vm: AppViewModel,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // Screen may turn off again.
        view.keepScreenOn = false
        publisher.stop()
        // Ends the live on the server only if start recorded an id; otherwise nothing is ended.
        liveId.value?.let { id -> vm.run { vm.api.liveEnd(id) } }
    }
}
