package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.valsarel.app.AppViewModel
import com.valsarel.app.ui.theme.Liber

/** The Menu tab: my profile, then every place that only the menu leads to; Moderation for staff; log out. */
@Composable
fun MenuTab(vm: AppViewModel, open: (Route) -> Unit) {
    LaunchedEffect(Unit) { loadMyProfile(vm) }
    val mine = vm.cache.myProfile
    Column(Modifier.fillMaxSize().background(Liber.surface).verticalScroll(rememberScrollState())) {
        SettingsRow("👤", mine?.let { shown(it.handle, it.names, it.verifiedCouple) } ?: "My profile", mine?.let { "@${it.handle} · see your profile" } ?: "…") {
            mine?.let { open(Route.Profile(it.handle)) }
        }
        SettingsRow("👥", "Friends", "Your friends and friend requests") { open(Route.Friends) }
        SettingsRow("🏘", "Groups", "Groups you are in, and groups to join") { open(Route.Groups) }
        SettingsRow("📅", "Events", "Meet-ups, parties and trips") { open(Route.Events) }
        SettingsRow("🎟", "Organizer", "The events you host") { open(Route.EventOrganizer) }
        SettingsRow("🤝", "Meet invites", "Invitations to meet, sent and received") { open(Route.MeetInvites) }
        SettingsRow("📝", "My posts", "Everything you posted, and its review") { open(Route.MyPosts) }
        SettingsRow("💗", "Desires", "What you are into, and your limits") { open(Route.Desires) }
        SettingsRow("🛡", "Couple & safety", "Pause, couple profile, partner") { open(Route.CoupleAndSafety) }
        SettingsRow("🔞", "18+ verification", "Prove that you are an adult") { open(Route.Verify18) }
        SettingsRow("🎥", "Couple video check", "Get the verified couple ✔") { open(Route.VerifyCall) }
        SettingsRow("⭐", "Premium", "Who viewed you, boost and more") { open(Route.Premium) }
        SettingsRow("⚙", "Settings", "Password, privacy, app lock, sounds") { open(Route.Settings) }
        // Any role beyond a member's is staff.
        if (vm.me?.role.let { it != null && it != "MEMBER" }) SettingsRow("🚨", "Moderation", "Face checks, posts and couple checks") { open(Route.Moderation) }
        SettingsRow("🚪", "Log out", "You can log in again any time") { vm.logout() }
    }
}
