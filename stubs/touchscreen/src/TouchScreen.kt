// A stand-in for a phone's touch screen (see the README): it starts the app as the launcher would,
// with the session's server set to the local backend, on a phone with a front camera and a microphone,
// takes a user's steps from a file, prints the texts on screen after each, and saves a picture of the
// last screen as the app draws it (Robolectric's native graphics, which run.sh turns on).
package com.valsarel.stubs.touchscreen

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import com.valsarel.app.MainActivity
import com.valsarel.app.data.Session
import com.valsarel.app.mainThreadEffects
import com.valsarel.app.ui.frontCamera
import com.valsarel.app.ui.pickable
import com.valsarel.app.ui.waitFor
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Steps, one a line (# starts a comment): `tap TEXT` (a control that shows TEXT or is labelled so),
 * `type FIELD = TEXT` (into the field labelled FIELD), `copy FIELD = PREFIX` (types into FIELD what the
 * screen shows after PREFIX, as a user reads a code off it), `clear FIELD`, `back`, `wait TEXT` (until a
 * text holds it, scrolling the screen's lists to it), `pick FILE…` (the files, from the project's root, as
 * the gallery's answer to the picker the app opened last), `account EMAIL` (a Google account on the phone).
 * Before each step but `wait` the screen's clock moves on 5 s, as a phone's does while its user reads.
 * Run by stubs/touchscreen/run.sh with the steps' file in `touch.steps`.
 */
@RunWith(RobolectricTestRunner::class)
open class TouchScreen {
    /** Compose's main-thread dispatcher pointed at this test's Choreographer (see FreshChoreographerRule). */
    @get:Rule(order = -1) val choreographer = FreshChoreographerRule()

    /**
     * The setting that points the app at the local backend, and the phone: Credential Manager as before Android 14
     * (see Backend.withoutSystemCredentialManager), a front camera and a microphone; made before the app starts.
     */
    @get:Rule(order = 0) val server = object : ExternalResource() {
        override fun before() {
            // androidx keeps the Application of the JVM's first launch in a static factory, which would give every
            // later launch that app's view model (its prefs, its session); on a phone each start is a new process.
            AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            Session(ApplicationProvider.getApplicationContext<Application>()).apiBase = Backend.url
            Backend.withoutSystemCredentialManager()
            frontCamera()
            beforeLaunch()
        }
    }
    /** The app's screen; its face detection runs off the main thread, as on a phone. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val screen = mainThreadEffects(background = true) { createAndroidComposeRule<MainActivity>(it) }

    /** What a test sets up on the device before the app starts (a fresh install: nothing). */
    protected open fun beforeLaunch() {}

    private fun settle() {
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); screen.waitForIdle(); Thread.sleep(25) }
    }

    private fun nodes(): List<SemanticsNode> = screen.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { root -> generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten() }

    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun waitFor(what: String, found: () -> Boolean) =
        runCatching { screen.waitFor(done = found) }
            .getOrElse { error("The screen never showed $what; it shows: " + nodes().flatMap(::texts)) }

    /** Scrolls the screen's lists (up and down, lazy ones included) until one shows what [matcher] finds. */
    private fun scrollTo(matcher: SemanticsMatcher): Boolean {
        val scrollables = screen.onAllNodes(hasScrollAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        return scrollables.fetchSemanticsNodes().indices.any { runCatching { scrollables[it].performScrollToNode(matcher) }.isSuccess }
    }

    /** The field labelled [label], once the screen shows it, scrolled into view. */
    private fun input(label: String) = (hasSetTextAction() and hasText(label)).let { input ->
        waitFor("a field \"$label\"") { screen.onAllNodes(input).fetchSemanticsNodes().isNotEmpty() }
        screen.onAllNodes(input)[0].apply { runCatching { performScrollTo() } }
    }

    private fun step(line: String) {
        val (verb, arg) = line.substringBefore(' ') to line.substringAfter(' ', "").trim()
        when (verb) {
            "tap" -> {
                val control = hasText(arg) or hasContentDescription(arg)
                waitFor("\"$arg\"") { screen.onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
                val node = screen.onAllNodes(control)[0]
                runCatching { node.performScrollTo() }
                node.performClick()
            }
            "type", "copy" -> {
                val (field, text) = arg.split(" = ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                val value = if (verb == "type") text else {
                    waitFor("\"$text…\"") { nodes().any { n -> texts(n).any { it.startsWith(text) } } }
                    nodes().flatMap(::texts).first { it.startsWith(text) }.removePrefix(text).trim()
                }
                input(field).performTextInput(value)
            }
            "clear" -> input(arg).performTextClearance()
            "back" -> screen.runOnUiThread { screen.activity.onBackPressedDispatcher.onBackPressed() }
            "wait" -> waitFor("\"$arg\"") { nodes().any { n -> texts(n).any { arg in it } } || scrollTo(hasText(arg, substring = true)) }
            "pick" -> {
                val picks = arg.split(' ').map { File("..").resolve(it).let { f -> pickable(f.name, f.readBytes()) } }
                val answer = Intent().setData(picks[0])
                answer.clipData = ClipData.newRawUri(null, picks[0]).apply { picks.drop(1).forEach { addItem(ClipData.Item(it)) } }
                val picker = shadowOf(screen.activity).nextStartedActivityForResult
                check(picker != null && screen.runOnUiThread { screen.activity.activityResultRegistry.dispatchResult(picker.requestCode, Activity.RESULT_OK, answer) }) { "No picker is open" }
            }
            "account" -> shadowOf(AccountManager.get(screen.activity)).addAccount(Account(arg, "com.google"))
            else -> error("Unknown step: $line")
        }
    }

    /** The last screen as the app draws it (needs Robolectric's native graphics: run.sh turns them on). */
    private fun picture(file: File) {
        val view = screen.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        screen.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Takes [steps] one by one, printing the screen's texts after each. */
    protected fun take(vararg steps: String) {
        for (line in steps) {
            // The user reads the screen for a few seconds before acting, as snackbars and other timed things go on
            // (a wait's own waiting moves the screen's clock on).
            if (!line.startsWith("wait ")) screen.mainClock.advanceTimeBy(5_000)
            step(line)
            settle()
            println("== $line\n" + nodes().flatMap(::texts).joinToString("\n"))
        }
    }

    @Test
    open fun run() {
        val steps = File(System.getProperty("touch.steps") ?: "../stubs/touchscreen/tour.steps").readLines()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        settle()
        println("== start\n" + nodes().flatMap(::texts).joinToString("\n"))
        take(*steps.toTypedArray())
        val out = File(System.getProperty("touch.picture") ?: return)
        picture(out)
        println("== picture of the last screen: ${out.absolutePath}")
    }
}
