package com.valsarel.app

import com.valsarel.stubs.touchscreen.TouchScreen
import org.junit.Test

/** A member's main shell: each top tab shows that tab, and back from a pushed screen returns to the tab. */
class TabsTest : TouchScreen() {
    override fun beforeLaunch() { Backend.member("Tara") }

    @Test
    override fun run() = take(
        "wait What's on your mind?",
        "tap Friends", "wait Your story",
        "tap Reels", "wait No reels yet",
        "tap Chats", "wait No chats yet",
        "tap Notifications", "wait No notifications yet",
        "tap Menu", "wait Log out",
        "tap Home", "wait What's on your mind?",
        "tap Search", "wait Search people",
        "back", "wait What's on your mind?",
    )
}
