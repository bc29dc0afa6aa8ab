package com.valsarel.app

import android.app.Activity
import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import com.google.firebase.messaging.FirebaseMessaging
import com.valsarel.app.calls.CallManager
import com.valsarel.app.data.Api
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.Badges
import com.valsarel.app.data.Billing
import com.valsarel.app.data.DesireItem
import com.valsarel.app.data.GoogleLogin
import com.valsarel.app.data.Live
import com.valsarel.app.data.Me
import com.valsarel.app.data.Session
import com.valsarel.app.data.Stage
import com.valsarel.app.data.stageFor
import com.valsarel.app.ui.AppCaches
import com.valsarel.app.ui.Route
import com.valsarel.app.ui.Tab
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * App-wide state holder. Owns the API client, decides which screen is
 * shown, and runs the live subscription for the authenticated session.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    val session = Session(app)
    val api = Api(session)
    val live = Live(api)

    /** Unread/pending counts. */
    var badges by mutableStateOf(Badges())
        private set

    /**
     * The conversation currently on screen (null when elsewhere). The
     * sound for a new message is told whether it arrived in this one.
     */
    var openConversation: String? by mutableStateOf(null)

    /** One-shot navigation request, consumed by the UI. */
    var pendingOpen: Route? by mutableStateOf(null)

    /** One-shot request to switch the tab, consumed by the UI. */
    var pendingTab: Tab? by mutableStateOf(null)

    /**
     * Current screen stage. Null while the first refresh is still
     * deciding the right stage for a stored session.
     */
    var stage by mutableStateOf<Stage?>(if (session.token != null) null else Stage.LOGIN)
        private set

    /** Your account; null while logged out. */
    var me by mutableStateOf<Me?>(null)
        private set

    /** Desire catalog, loaded once. */
    var catalog by mutableStateOf<List<DesireItem>>(emptyList())

    /** Transient message shown to the user. */
    var toast by mutableStateOf<String?>(null)

    /** Counter bumped to trigger a new update check. */
    var updateCheckTick by mutableStateOf(0)

    /** The live-events job while a session is active. */
    private var liveJob: Job? = null

    // In-app call lifecycle. Bridges live → CallManager
    val calls = CallManager(
        context = app,
        api = api,
        live = live,
        scope = viewModelScope,
        myUserId = { me?.id },
        pixelLevel = { me?.pixelLevel ?: "LIGHT" },
        // Own-face darkening as a fraction (default 40%)
        darkness = { (me?.faceDarkness ?: 40) / 100f },
    )

    /** In-memory caches, cleared on sign-out. */
    val cache = AppCaches()

    init {
        // The server rejected the session — fall back to login.
        api.onUnauthorized = { viewModelScope.launch { signedOut() } }
        // Without a token the stage is already LOGIN and nothing is loaded.
        if (session.token != null) refresh()
    }

    /** Re-pull `me` and map it to the screen it implies. */
    fun refresh() = viewModelScope.launch {
        try {
            val loaded = api.me()
            me = loaded
            // me is set before stage so the screen picked for the new stage already has the loaded
            // account.
            stage = stageFor(loaded)
            // The catalog is static - load it once and keep it.
            if (catalog.isEmpty() && stage != Stage.LOGIN) {
                // A failed catalog load leaves the list empty, so the next refresh outside LOGIN
                // tries again.
                catalog = runCatching { api.desireCatalog() }.getOrDefault(emptyList())
            }
            // startLive() returns early when already running, so calling it on every refresh is
            // harmless.
            if (stage == Stage.MAIN) startLive() else stopLive()
        } catch (e: ApiException) {
            // Only a real rejection (401 / 403) signs out. Any other
            // failure keeps the session and shows a toast instead.
            if (e.code == 401 || e.code == 403) signedOut(e.message)
            else {
                toast = e.message
                // Never strand the user on the splash when nothing loaded yet.
                if (stage == null) stage = Stage.LOGIN
            }
        }
    }

    /**
     * Open the live channel and react to its events: badge refreshes,
     * call signalling, and sounds for new messages and notifications.
     */
    private fun startLive() {
        // Guards against a second collector when refresh() runs again while already in MAIN; two
        // collectors would play every sound and refresh badges twice.
        if (liveJob?.isActive == true) return
        live.start()
        // Billing restore, the event collector and the minute loop are children of this job, so
        // cancelling liveJob stops all three together.
        liveJob = viewModelScope.launch {
            // Restore in-app purchases; a premium result refreshes the badges.
            launch {
                runCatching {
                    Billing(getApplication(), api) { v, _ ->
                        if (v?.premium == true) refreshBadges()
                    }.restore()
                }
            }
            launch { live.events.collect { ev ->
            when (ev.type) {
                "message" -> {
                    refreshBadges()
                    // Sound only for a message from someone else that is not a
                    // call record, and not while a call is running.
                    val msg = ev.body["message"] as? JsonObject
                    val field = { k: String -> (msg?.get(k) as? JsonPrimitive)?.content }
                    // Flags are compared as strings, so a missing "ours" or "fromMe" counts as a
                    // message from someone else.
                    if (msg != null && field("ours") != "true" && field("fromMe") != "true" &&
                        field("kind") != "CALL" && !calls.busy) {
                        Sounds.messageIn(field("conversationId") == openConversation)
                    }
                    // Someone else's message reached this phone: their side sees it delivered.
                    if (msg != null && field("ours") != "true") markDelivered()
                }
                "message_deleted" -> refreshBadges()
                "read" -> refreshBadges()
                "call_incoming" -> calls.onEvent(ev)
                "call_answered" -> calls.onEvent(ev)
                "call_ended" -> calls.onEvent(ev)
                "call_signal" -> calls.onEvent(ev)
                "ready" -> {
                    refreshBadges()
                    markDelivered()
                    calls.resumeActive()
                }
                "notification" -> {
                    refreshBadges()
                    // Staff alert for a couple verification: a distinct sound and a
                    // toast pointing at Moderation instead of the generic ping.
                    val kind = (ev.body["kind"] as? JsonPrimitive)?.content
                    if (kind == "ADMIN_COUPLE_CHECK") {
                        Sounds.staffAlert()
                        toast = "🛡 Couple verification – open Moderation"
                    } else if (!calls.busy)
                        Sounds.notification()
                }
            }
            }
            }
            // Refresh the badges every minute while the live channel runs.
            launch { while (true) { delay(60_000); refreshBadges() } }
        }
        registerPush()
    }

    private fun stopLive() {
        // Nulling the job lets the guard in startLive() start a fresh one after the next sign-in.
        liveJob?.cancel()
        liveJob = null
        live.stop()
    }

    /**
     * Reload the badge counts. Failures are ignored, badges are
     * decoration not data.
     */
    fun refreshBadges() = viewModelScope.launch {
        // On failure the previous counts stay on screen.
        runCatching { api.badges() }.onSuccess { badges = it }
    }

    private fun markDelivered() = viewModelScope.launch { runCatching { api.markChatDelivered() } }

    /**
     * Hand the FCM token to the server so pushes can reach us. Soft-fails
     * everywhere: any error just means no pushes.
     */
    private fun registerPush() {
        val ctx = getApplication<Application>()
        // The last known token is kept locally and re-sent on every session start.
        val prefs = ctx.getSharedPreferences("push", android.content.Context.MODE_PRIVATE)
        // getInstance() or the token task can throw; a failure here only means no pushes.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                prefs.edit().putString("token", token).apply()
                viewModelScope.launch { runCatching { api.registerPush(token) } }
            }
        }
        // The stored token is sent straight away without waiting for Firebase; when the fresh
        // token arrives it is sent again, possibly the same value twice.
        prefs.getString("token", null)
            ?.let { stored -> viewModelScope.launch { runCatching { api.registerPush(stored) } } }
    }

    /** Called once verify/OTC completed the session. */
    fun loggedIn(token: String) {
        session.token = token
        refresh()
    }

    private fun signedOut(msg: String? = null) {
        // Drop every in-memory cache, and the image caches too: the next
        // account on this device must not see the previous one's media.
        cache.clear()
        // A failure clearing the image caches must not stop the rest of sign-out.
        runCatching {
            Coil.imageLoader(getApplication()).diskCache?.clear()
            Coil.imageLoader(getApplication()).memoryCache?.clear()
        }
        // The live channel and any call stop before the token is cleared, so no event is handled
        // for a session that is gone.
        stopLive()
        // Leaving the session mid-call must not leave the call running.
        if (calls.busy) calls.hangUp()
        session.clear()
        me = null
        // Counts from the previous account must not show on the login screen.
        badges = Badges()
        stage = Stage.LOGIN
        if (msg != null) toast = msg
    }

    fun logout() = viewModelScope.launch {
        api.logout()
        // Forget the Google sign-in on this device.
        GoogleLogin.forget(getApplication())
        signedOut()
    }

    /**
     * Delete the account, sign out and call [onDone]; an error is shown
     * as a toast.
     */
    fun deleteAccount(onDone: () -> Unit) = viewModelScope.launch {
        try {
            api.deleteAccount()
            // forget the Google account it used to sign in
            GoogleLogin.forget(getApplication())
            signedOut("Your account was deleted.")
            // Runs only after the delete succeeded; on an error the session stays and only the
            // toast shows.
            onDone()
        } catch (e: ApiException) {
            toast = e.message
        }
    }

    /**
     * Quick exit: log out on the server (errors ignored), sign out locally
     * and close the task.
     */
    fun quickExit(activity: Activity?) = viewModelScope.launch {
        runCatching { api.logout() }
        signedOut()
        activity?.finishAndRemoveTask()
    }

    /** Apply an updated `me` (profile saved from the Profile screen). */
    fun updateMe(m: Me) {
        me = m
    }

    /**
     * Run a write call, toast errors, refresh `me` if asked, and call
     * [onOk]. Screens use this instead of repeating try/catch.
     */
    fun run(
        refreshAfter: Boolean = false,
        onOk: () -> Unit = {},
        block: suspend () -> Unit,
    ) = viewModelScope.launch {
        try {
            block()
            // refresh() is launched, not awaited, so onOk runs before the reloaded me arrives.
            onOk()
            if (refreshAfter) refresh()
        } catch (e: ApiException) {
            toast = e.message
        }
    }

    override fun onCleared() {
        // viewModelScope cancels the job anyway, but live.stop() has to be called explicitly.
        stopLive()
        super.onCleared()
    }
}
