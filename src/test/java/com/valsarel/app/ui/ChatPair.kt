package com.valsarel.app.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.data.LiveEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject

/** Asha (the one on screen) and her friend Ravi (acting through his own view model and live socket), and their chat. */
class ChatPair {
    val me: AppViewModel = Backend.member("Asha")
    val other: AppViewModel = Backend.member("Ravi", "MALE")
    val chat: String

    init {
        Backend.befriend(me, other)
        chat = runBlocking { me.api.openChat(other.me!!.profileId!!).id }
        Backend.await { me.live.connected.value && other.live.connected.value }
    }

    /** The next live event of [type] that Ravi's socket gets and [match] accepts; listening starts now. */
    fun otherHears(type: String, match: (JsonObject) -> Boolean = { true }): Deferred<LiveEvent> =
        CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { other.live.events.first { it.type == type && match(it.body) } }
}


/** What [d] comes to, waited for as [waitFor] does. */
fun <T> ComposeTestRule.got(d: Deferred<T>): T {
    waitFor { d.isCompleted }
    return runBlocking { d.await() }
}

fun ComposeTestRule.seeDescription(label: String) = waitFor { onAllNodes(hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty() }
