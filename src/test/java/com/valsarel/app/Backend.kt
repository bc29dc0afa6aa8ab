@file:OptIn(ExperimentalTestApi::class, InternalCoroutinesApi::class)

package com.valsarel.app

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.data.Session
import com.valsarel.app.data.Stage
import java.io.File
import java.net.URL
import java.net.URLEncoder
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * A compose rule whose effects (LaunchedEffect, rememberCoroutineScope) go on on the test's main
 * thread, as they do in the app: the rule's default interceptor resumes a coroutine that awaits the
 * backend in OkHttp's thread, which writes state while the main thread composes, and a dialog composed
 * just then misses the write. Inside withContext the rule's own interceptor takes over and runs the
 * work in place, on the main thread; a test of work that must run off it (face detection) takes
 * [mainThreadEffects] with background.
 */
fun createMainThreadComposeRule() = mainThreadEffects { createComposeRule(it) }

/**
 * [create]'s rule, given effects that go on on the main thread and wait on delays by the rule's own clock;
 * with [background], work that withContext sends to Dispatchers.Default (face detection) goes there, as in the app.
 */
fun <R : TestRule> mainThreadEffects(background: Boolean = false, create: (CoroutineContext) -> R): R {
    val effects = MainThreadEffects()
    return create(effects).also { rule ->
        fun Any.declared(name: String) = generateSequence<Class<*>>(javaClass) { it.superclass }
            .firstNotNullOf { c -> c.declaredFields.find { it.name == name } }.apply { isAccessible = true }
        fun Any.field(name: String) = declared(name).get(this)
        effects.clock = rule.field("environment").field("testCoroutineDispatcher") as Delay
        if (background) rule.field("environment").field("recomposerContinuationInterceptor").let { applying ->
            applying.declared("delegate").run { set(applying, Background(get(applying) as ContinuationInterceptor)) }
        }
    }
}

private class MainThreadEffects : CoroutineDispatcher(), Delay {
    lateinit var clock: Delay
    private val main by lazy { Handler(Looper.getMainLooper()) }
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) { main.post(block) }
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) =
        clock.scheduleResumeAfterDelay(timeMillis, continuation)
    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext) = clock.invokeOnTimeout(timeMillis, block, context)
}

/** The rule's interceptor, which runs withContext's work in place, but for work sent to Dispatchers.Default, which goes there. */
private class Background(private val inPlace: ContinuationInterceptor) : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    override fun <T> interceptContinuation(continuation: Continuation<T>) =
        if (continuation.context.fold(false) { on, e -> on || e === Dispatchers.Default }) Dispatchers.Default.interceptContinuation(continuation)
        else inPlace.interceptContinuation(continuation)
}

/**
 * The tests' backend: stubs/server, started once per test run in a process of its own (outside
 * Robolectric's sandboxes, which share its URL through a system property).
 */
object Backend {
    private const val URL = "liber.backend.url"

    val url: String by lazy { System.getProperty(URL) ?: start().also { System.setProperty(URL, it) } }

    /** The staff account's email: the server is started with it in its staff setting. */
    const val STAFF = "staff@example.com"

    private fun start(): String {
        val dir = File(System.getProperty("liber.server.dir"))
        val classPath = listOf(File(dir, "classes").path, File(dir, "test-classes").path, File(dir, "classpath.txt").readText().trim()).joinToString(File.pathSeparator)
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "-cp", classPath, "com.valsarel.server.tests.TestServerKt", "0")
            .apply { environment()["LIBER_STAFF"] = STAFF }
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        val line = server.inputStream.bufferedReader().readLine() ?: error("stubs/server did not start")
        return "http://127.0.0.1:${line.removePrefix("listening on ")}/"
    }

    /**
     * Robolectric's system Credential Manager never answers (sign-in and sign-out would wait
     * forever); without it androidx.credentials asks the providers that the manifest names,
     * as on a phone before Android 14: the Google account sheet's stand-in.
     */
    fun withoutSystemCredentialManager() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

    /**
     * A signed-out AppViewModel of the app, pointed at the backend. The device's stored session
     * is dropped first, so that a second account in a test does not start as the first one.
     */
    fun viewModel(): AppViewModel {
        withoutSystemCredentialManager()
        val app = ApplicationProvider.getApplicationContext<Application>()
        Session(app).clear()
        return AppViewModel(app).also { it.session.apiBase = url }
    }

    /** An AppViewModel signed in to a new account made through the backend's email code sign-in, or its phone code sign-in with [phone]. */
    fun signedIn(email: String, phone: String? = null): AppViewModel = viewModel().also { vm ->
        val token = runBlocking {
            if (phone != null) vm.api.verifyOtp(phone, vm.api.requestOtp(phone).devOtp!!).token else vm.api.verifyEmailOtp(email, vm.api.emailOtp(email).devOtp!!).token
        }
        vm.loggedIn(token)
        await { vm.me != null }
    }

    /**
     * A signed-in account past onboarding (stage MAIN) with a single profile: first name [name],
     * 30 years old, and a handle made from the name; it signs in with [phone] where given.
     */
    fun member(name: String, gender: String = "FEMALE", phone: String? = null): AppViewModel =
        signedIn("${name.lowercase()}.${System.nanoTime()}@example.com", phone).also { vm ->
            runBlocking {
                vm.api.setBasics(name, gender, "1996-05-04")
                vm.api.createProfile(false, vm.api.profileBody(handle = vm.api.handleSuggestion().handle))
            }
            vm.refresh()
            await { vm.stage == Stage.MAIN }
        }

    /** Two accounts on one couple profile: [first] makes their profile a couple's, [second] accepts the invitation. */
    fun couple(first: String, second: String): Pair<AppViewModel, AppViewModel> {
        val a = member(first)
        val email = "${second.lowercase()}.${System.nanoTime()}@example.com"
        runBlocking { a.api.makeCouple(mapOf("partnerName" to second)); a.api.invitePartner(email) }
        val b = signedIn(email)
        runBlocking { b.api.setBasics(second, "MALE", "1994-02-03"); b.api.acceptInvitation() }
        a.refresh(); b.refresh()
        await { a.me?.profileStatus == "ACTIVE" && b.stage == Stage.MAIN }
        return a to b
    }

    /** The staff account (see [STAFF]) in stage MAIN, with a single profile made on its first use. */
    fun staff(): AppViewModel = signedIn(STAFF).also { vm ->
        if (vm.me!!.profileId != null) return@also
        runBlocking {
            vm.api.setBasics("Staff", "FEMALE", "1990-01-01")
            vm.api.createProfile(false, vm.api.profileBody(handle = vm.api.handleSuggestion().handle))
        }
        vm.refresh()
        await { vm.stage == Stage.MAIN }
    }

    /** The code that the backend last sent to a phone or email (its inbox, as a test reads it). */
    fun codeSentTo(address: String): String =
        Regex("\"code\":\"(\\d+)\"").find(URL(url + "api/dev/outbox?to=" + URLEncoder.encode(address, "UTF-8")).readText())!!.groupValues[1]

    /** Makes two members' profiles friends: [a] asks, [b] accepts. */
    fun befriend(a: AppViewModel, b: AppViewModel) = runBlocking {
        a.api.sendRequest(b.me!!.profileId!!, null)
        b.api.requestAction(b.api.friends().incoming.first { it.fromProfileId == a.me!!.profileId }.id, "accept")
    }

    /** Runs the main looper, where the view model's coroutines resume, until [done] holds. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
