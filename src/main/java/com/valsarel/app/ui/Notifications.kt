/*
 * Shows the account's notifications as a paged list and turns each one into a line of text and a
 * route. NotificationsTab keeps the items, the cursor for the next page and a loaded flag. Its
 * local load fetches a page and replaces or extends the list; on the first page it also marks
 * everything read and refreshes the badges. A LaunchedEffect keyed on the notification badge count
 * calls that load again whenever the count changes while it is above zero. notificationText and
 * notificationTarget map a NotificationItem's type, actor, data and target to the row's words and
 * to what a tap opens.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.NotificationItem
import com.valsarel.app.ui.theme.Liber
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The Notifications tab: newest first, who did what and when, older pages on demand. Showing it
 * marks everything read and clears the badge; a new one arriving meanwhile is loaded the same way.
 * A tap opens what the notification is about.
 */
@Composable
fun NotificationsTab(vm: AppViewModel, open: (Route) -> Unit) {
    // A snapshot list: adding or clearing items recomposes the LazyColumn without copying a new
    // list into state.
    val items = remember { mutableStateListOf<NotificationItem>() }
    // Cursor for the next older page; null when there is none, which hides Load more.
    var next by remember { mutableStateOf<String?>(null) }
    // Stays false until a page arrives, so the empty view cannot show before the first answer.
    var loaded by remember { mutableStateOf(false) }
    // The first page (before = null) replaces the list and marks all read; an older page is added below.
    fun load(before: String?) = vm.run {
        // Runs inside vm.run; if this fetch throws, nothing after it runs, so items, cursor and
        // loaded keep their values.
        val page = vm.api.notifications(before)
        // The list is cleared only after the fetch returns, so the old rows stay visible while the
        // first page reloads.
        if (before == null) items.clear()
        items += page.items
        // The cursor always comes from the page just loaded.
        next = page.nextBefore
        loaded = true
        if (before == null) {
            // Marking read happens after the page was fetched, so its rows still carry their
            // unread state and tint.
            vm.api.markNotificationsRead()
            // refreshBadges may change badges.notifications, which is the key of the effect below.
            vm.refreshBadges()
        }
    }
    // Runs on entry, because loaded is false, and on each change of the badge count. Example: the
    // count goes from 0 to 2 while the tab is open, so page one is fetched again and marked read;
    // if the refresh brings the count back to 0, the effect restarts but does nothing.
    LaunchedEffect(vm.badges.notifications) { if (!loaded || vm.badges.notifications > 0) load(null) }
    if (loaded && items.isEmpty()) {
        Empty("No notifications yet", Icons.Filled.Notifications)
        return
    }
    LazyColumn(Modifier.fillMaxSize().background(Liber.surface)) {
        items(items, key = { it.id }) { n ->
            Row(
                Modifier.fillMaxWidth().clickable { notificationTarget(n)?.let(open) }
                    .background(if (n.read) Liber.surface else Liber.rose.copy(alpha = 0.07f))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val a = n.actor
                // A notification without an actor shows the app's own avatar.
                if (a != null) Avatar(a.handle, a.kind, 44, img(vm, a.avatarUrl, 256)) else Avatar("Vyorify", "SINGLE", 44)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(notificationText(n), color = Liber.text, style = MaterialTheme.typography.bodyMedium)
                    Text(ago(n.createdAt), color = Liber.muted, style = MaterialTheme.typography.bodySmall)
                }
                // The dot and the tinted background both follow n.read.
                if (!n.read) Box(Modifier.size(10.dp).clip(CircleShape).background(Liber.rose))
            }
        }
        // The button holds the cursor read at this point; each tap loads the page before it and
        // adds it below.
        next?.let { before -> item { TextButton(onClick = { load(before) }, Modifier.fillMaxWidth()) { Text("Load more", color = Liber.rose) } } }
    }
}

/** What happened, in words: the actor, then what they did, then the staff's note or reason if there is one. */
private fun notificationText(n: NotificationItem): String {
    // Empty when there is no actor; in the default text below, the leading space this leaves is
    // removed by trim.
    val who = n.actor?.let { shown(it.handle, it.names, it.verifiedCouple) }.orEmpty()
    // The note comes from the JSON data's "note" key, or else its "reason" key; it is dropped when
    // data is not an object or the value is not a primitive.
    val note = ((n.data as? JsonObject)?.let { it["note"] ?: it["reason"] } as? JsonPrimitive)?.content
    // An unknown type reads as the type itself: with who "Sam" and type "STORY_LIKE" the line is
    // "Sam story like". A note is added after a colon, so a rejected post with reason "blurry"
    // reads "Your post was not approved: blurry".
    return when (n.type) {
        "FRIEND_REQUEST" -> "$who sent you a friend request"
        "FRIEND_ACCEPTED" -> "$who accepted your friend request"
        "PARTNER_REQUEST" -> "Your partner wants to add $who as a friend – approve it?"
        "POST_REACTION" -> "$who reacted to your post"
        "POST_COMMENT" -> "$who commented on your post"
        "COUPLE_INVITE" -> "$who invited you to their couple profile"
        "ADMIN_COUPLE_CHECK" -> "🛡 $who asked for a couple video check"
        "COUPLE_CHECK_APPROVED" -> "✔ Your couple is verified"
        "COUPLE_CHECK_REJECTED" -> "Your couple check was not approved"
        "POST_APPROVED" -> "Your post is published"
        "POST_REJECTED" -> "Your post was not approved"
        "PHOTO_REJECTED" -> "A photo of yours was not approved"
        else -> "$who ${n.type.lowercase().replace('_', ' ')}".trim()
    } + (note?.let { ": $it" } ?: "")
}

/** Where a tap leads: the notification's target, else the actor's profile. */
private fun notificationTarget(n: NotificationItem): Route? = when (n.targetType) {
    "POST" -> n.targetId?.let { Route.PostView(it) }
    "REQUESTS" -> Route.Friends
    "MODERATION" -> Route.Moderation
    "COUPLE_CHECK" -> Route.VerifyCall
    else -> n.actor?.let { Route.Profile(it.handle) }
}
