package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.live.LivePublisher
import com.valsarel.app.live.retry
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Requests a live from the server and starts publishing, trying the connection up to three
 * times. Failures are shown as a toast.
 */
internal suspend fun start(
    vm: AppViewModel,
    title: MutableState<String>,
    publisher: LivePublisher,
    liveId: MutableState<String?>,
    startedAt: MutableState<Long>,
    busy: MutableState<Boolean>,
) {
    // Any failure below, including after the server created the live, leaves liveId unset.
    try {
        val s = vm.api.startLive(title.value)
        // A live that could not publish, or whose start was left, is ended again, so it does not
        // stay open on the server.
        try { retry(times = 3) { publisher.goLive(s.whipUrl, s.iceServers) } }
        catch (e: Exception) { withContext(NonCancellable) { runCatching { vm.api.liveEnd(s.id) } }; throw e }
        // Set only after goLive returns, so dispose ends the live only when publishing started.
        liveId.value = s.id
        startedAt.value = System.currentTimeMillis()
    } catch (e: ApiException) {
        vm.toast = e.message
    } catch (e: CancellationException) {
        // Leaving the screen is no failure, so no toast.
        throw e
    } catch (_: Exception) {
        vm.toast = "Could not start the live. Check your internet and try again."
    } finally {
        // Runs on success and on every failure, so the button becomes usable again.
        busy.value = false
    }
}
