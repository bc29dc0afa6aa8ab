/*
 * Keeps one live WebSocket to the server open on a background coroutine, reconnecting after every
 * close or failure with a growing delay. Each text message that parses to a JSON object with a
 * non-null "type" is published as a LiveEvent on events, and connected mirrors whether the socket
 * is open. Call start once to begin the loop and stop to end it; send writes only through the
 * socket of the current connection.
 */
package com.valsarel.app.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class Live(private val api: Api) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private var socket: WebSocket? = null
    /**
     * Derived from the Api client with 25 s pings and a read timeout of 0, which turns read
     * timeouts off, so a quiet socket stays open.
     */
    private val client = api.http.newBuilder()
        .pingInterval(25, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * The extra buffer lets tryEmit succeed without suspending while collectors lag; once 256
     * events are pending, tryEmit returns false and that event is lost.
     */
    private val _events = MutableSharedFlow<LiveEvent>(extraBufferCapacity = 256)
    val events: SharedFlow<LiveEvent> = _events
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    fun start() {
        // Repeated calls do nothing while a loop is running.
        if (loop?.isActive == true) return
        loop = scope.launch {
            // Reconnect delay, doubled after each drop up to 30 s, reset on a successful open
            var backoff = 1000L
            while (isActive) {
                // Completed by onClosed or onFailure, so the loop waits here until this connection
                // has ended.
                val latch = CompletableDeferred<Unit>()
                val req = Request.Builder().url(api.liveUrl()).build()
                socket = client.newWebSocket(req, object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        _connected.value = true; backoff = 1000L
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Text that is not a JSON object is dropped.
                        val o = runCatching { api.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                        val type = o["type"]?.jsonPrimitive?.contentOrNull ?: return
                        _events.tryEmit(LiveEvent(type, o))
                    }
                    // Answering the server's close lets OkHttp finish the socket and call onClosed.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(1000, null)
                    }
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        _connected.value = false; latch.complete(Unit)
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        _connected.value = false; latch.complete(Unit)
                    }
                })
                latch.await()
                // Cleared so send returns false until the next socket is made.
                socket = null
                delay(backoff)
                // Delays go 1, 2, 4, 8, 16, then 30 s. After a drop that followed a successful
                // open, the next delay is 1 s.
                backoff = minOf(backoff * 2, 30_000)
            }
        }
    }

    fun stop() {
        // The loop is cancelled before the socket is closed, so the onClosed that follows cannot
        // start a reconnect.
        loop?.cancel(); loop = null
        socket?.close(1000, "bye"); socket = null
        _connected.value = false
    }

    /**
     * Returns false when there is no socket or OkHttp refuses the message.
     */
    fun send(obj: JsonObject): Boolean = socket?.send(obj.toString()) ?: false
}
