/*
 * Builds the Menu tab. A fixed list of MenuRow entries gives the order and targets of the plain
 * rows. MenuTab draws my profile's row first, then each of those rows, then Moderation for any
 * role other than MEMBER, and last Log out. Each row's tap passes its Route to the open callback.
 */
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

/** A menu row: what it shows, and the route it opens. */
private data class MenuRow(val icon: String, val title: String, val subtitle: String, val route: Route)

/**
 * The order of this list is the order on screen.
 */
private val menuRows = listOf(
    MenuRow("👥", "Friends", "Your friends and friend requests", Route.Friends),
    MenuRow("🏘", "Groups", "Groups you are in, and groups to join", Route.Groups),
    MenuRow("📅", "Events", "Meet-ups, parties and trips", Route.Events),
    MenuRow("🎟", "Organizer", "The events you host", Route.EventOrganizer),
    MenuRow("🤝", "Meet invites", "Invitations to meet, sent and received", Route.MeetInvites),
    MenuRow("📝", "My posts", "Everything you posted, and its review", Route.MyPosts),
    MenuRow("💗", "Desires", "What you are into, and your limits", Route.Desires),
    MenuRow("🛡", "Couple & safety", "Pause, couple profile, partner", Route.CoupleAndSafety),
    MenuRow("🔞", "18+ verification", "Prove that you are an adult", Route.Verify18),
    MenuRow("🎥", "Couple video check", "Get the verified couple ✔", Route.VerifyCall),
    MenuRow("⭐", "Premium", "Who viewed you, boost and more", Route.Premium),
    MenuRow("⚙", "Settings", "Password, privacy, app lock, sounds", Route.Settings),
)

/** The Menu tab: my profile, then every place that only the menu leads to; Moderation for staff; log out. */
@Composable
fun MenuTab(vm: AppViewModel, open: (Route) -> Unit) {
    /**
     * The header reads vm.cache.myProfile; while that is null the row shows "My profile" and "…",
     * and tapping it does nothing.
     */
    LaunchedEffect(Unit) { loadMyProfile(vm) }
    val mine = vm.cache.myProfile
    Column(Modifier.fillMaxSize().background(Liber.surface).verticalScroll(rememberScrollState())) {
        SettingsRow("👤", mine?.let { shown(it.handle, it.names, it.verifiedCouple) } ?: "My profile", mine?.let { "@${it.handle} · see your profile" } ?: "…") {
            mine?.let { open(Route.Profile(it.handle)) }
        }
        // Each MenuRow is destructured in declaration order: icon, title, subtitle, route.
        for ((icon, title, subtitle, route) in menuRows) SettingsRow(icon, title, subtitle) { open(route) }
        // Any role beyond a member's is staff.
        if (vm.me?.role.let { it != null && it != "MEMBER" }) SettingsRow("🚨", "Moderation", "Face checks, posts and couple checks") { open(Route.Moderation) }
        // A null role or "MEMBER" hides Moderation; Log out is always the last row.
        SettingsRow("🚪", "Log out", "You can log in again any time") { vm.logout() }
    }
}
