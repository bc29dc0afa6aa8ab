/*
 * Renders the header of a profile screen as one Compose item: the name with badges and match
 * score, then the handle, the who line, presence, counts and bio, then a row of actions chosen by
 * whether the profile is the viewer's own, official, or in some friendship state. All screen state
 * comes in as MutableState and SnapshotStateList values owned by the caller, so clicks here only
 * write flags (tab, menu, respond, meetWith) or call helpers that reload those same lists. Friend
 * actions go through vm.run, and a reload follows a successful request.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.Person
import com.valsarel.app.data.PhotoItem
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.PublicProfile
import com.valsarel.app.ui.theme.Liber

import kotlinx.coroutines.CoroutineScope

/**
 * The caller builds and keeps the states. Several of them (loadedProfile, posts, photos, reels,
 * friends) are only passed through to load, act and the dropdown so that those can refill them.
 */
class ProfileItem(
    val p: PublicProfile, val self: Boolean, val open: (Route) -> Unit,
    val friends: MutableState<List<MiniProfile>?>,
    val tab: MutableState<Int>,
    val vm: AppViewModel,
    val call: (String, String, MiniProfile) -> Unit,
    val scope: CoroutineScope,
    val handle: String,
    val onBack: () -> Unit,
    val loadedProfile: MutableState<PublicProfile?>,
    val meetWith: MutableState<MiniProfile?>,
    val respond: MutableState<Boolean>,
    val posts: SnapshotStateList<PostItem>,
    val photos: MutableState<List<PhotoItem>>,
    val reels: MutableState<List<PostItem>>,
    val menu: MutableState<Boolean>,
    val reporting: MutableState<Boolean>,
    val confirmBlock: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") itemScope: LazyItemScope) {
        Column(
            Modifier.fillMaxWidth().background(Liber.surface).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title falls back to the handle when names is null. weight(1f, fill = false)
                // lets a long name shrink rather than push the badges and the match pill out of
                // the row.
                Text(
                    (p.names ?: p.handle).uppercase(),
                    color = Liber.text, style = MaterialTheme.typography.headlineLarge.copy(fontSize = 26.sp),
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f, fill = false)
                )
                Spacer(Modifier.width(6.dp)); VerifiedBadge(p.verified); OfficialBadge(p.official)
                // This near-zero weight takes up the leftover width, so the match pill sits at the
                // row's end.
                Spacer(Modifier.weight(0.001f))
                // The score shows only on other people's profiles and only when it is above zero,
                // so a score of 0 or a missing match hides the pill.
                val mi = p.match?.takeIf { !self && it.score > 0 }
                if (mi != null) Text("${mi.score}% match", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Liber.rose).padding(horizontal = 8.dp, vertical = 3.dp))
            }
            // The handle line appears only when names exist, because otherwise the title already
            // shows the handle.
            if (p.names != null) Text(at(p.handle), color = Liber.muted, style = MaterialTheme.typography.bodyMedium)
            if (p.verifiedCouple) CoupleBadge()
            // Null parts drop out before joining. For example, a null city leaves just the who
            // line with no trailing separator.
            Text(listOfNotNull(whoLine(p.kind, p.category, p.members.map { Person(it.name, it.gender, it.age) }), p.city).joinToString(" · "), color = Liber.muted)
            // The online colour is used only when presence.online is true. A null presence falls
            // back to muted.
            lastSeen(p.presence)?.let { Text(it, color = if (p.presence?.online == true) Liber.online else Liber.muted, style = MaterialTheme.typography.bodyMedium) }
            val c = p.counts
            // Each count is pluralised on its own. For example, friends=1, mutual=0, posts=3 gives
            // "1 friend · 3 posts", and the mutual part appears only when it is above 0.
            val fr = "${c.friends} friend${if (c.friends == 1) "" else "s"}" + (if (c.mutual > 0) " · ${c.mutual} mutual" else "") + " · ${c.posts} post" + if (c.posts == 1) "" else "s"
            Text(
                fr, color = Liber.text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.clickable(enabled = friends.value != null) { tab.value = 2 }
            )
            p.bio?.let { Text(it, color = Liber.text) }
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (self) {
                    PrimaryButton("+ Add to story", Modifier.weight(1f)) { open(Route.CreateStory) }
                    GhostButton("Edit profile", Modifier.weight(1f)) { open(Route.EditProfile) }
                }
                // Official profiles seen by others get only this notice, with no friendship
                // buttons and no More menu.
                if (!self && p.official) Text("📢 News, tips and updates from the Nimbalo team. Its posts show in everyone's feed – questions? support@nimbalo.example", color = Liber.muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                if (!self && !p.official) {
                    val fs = p.friendship
                    // The raw state string picks the buttons. Any value not matched below,
                    // including an empty one, falls through to Add friend.
                    when (fs.state) {
                        "FRIENDS" -> {
                            PrimaryButton("Message", Modifier.weight(1f)) { vm.run { openPersonChat(vm, p.id, open) } }
                            IconPill(Icons.Filled.Event, "Invite to meet") { meetWith.value = MiniProfile(id = p.id, handle = p.handle, kind = p.kind, names = p.names) }
                            // Voice and video share callNow and differ only in the mode string
                            // passed.
                            IconPill(Icons.Filled.Call, "Voice call") { callNow(vm, loadedProfile, call, "AUDIO") }
                            IconPill(Icons.Filled.Videocam, "Video call") { callNow(vm, loadedProfile, call, "VIDEO") }
                        }
                        "OUTGOING" -> GhostButton("Requested · Cancel", Modifier.weight(1f), Liber.muted) { act(vm, loadedProfile, scope, handle, onBack, posts, photos, reels, friends, "reject") }
                        "INCOMING" -> PrimaryButton(if (fs.youApproved) "Waiting for your partner" else "Respond", Modifier.weight(1f), !fs.youApproved) { respond.value = true }
                        "AWAITING_PARTNER" -> {
                            // After the viewer has approved, this button does nothing on click.
                            if (fs.youApproved) GhostButton("Waiting for your partner", Modifier.weight(1f), Liber.muted) {}
                            else PrimaryButton("Approve partner's request", Modifier.weight(1f)) { act(vm, loadedProfile, scope, handle, onBack, posts, photos, reels, friends, "approve-send") }
                        }
                        else -> PrimaryButton("Add friend", Modifier.weight(1f)) {
                            // The reload and the toast run only in onOk, after the friend call.
                            vm.run(onOk = { sendFriendRequest(vm, scope, handle, onBack, loadedProfile, posts, photos, reels, friends) }) { sendProfileRequest(vm, p) }
                        }
                    }
                    // The Box anchors the DropdownMenu to the More pill. Dismissing the menu
                    // clears the same menu flag that the pill sets.
                    Box(contentAlignment = Alignment.TopStart) {
                        IconPill(Icons.Filled.MoreHoriz, "More") { menu.value = true }
                        DropdownMenu(menu.value, { menu.value = false }) {
                            ProfileDropdownMenuContent(p, vm, scope, handle, onBack, menu, loadedProfile, posts, photos, reels, friends, reporting, confirmBlock)
                        }
                    }
                }
            }
            // This shows only on the viewer's own profile when its kind is exactly "SINGLE".
            if (self && p.kind == "SINGLE") GhostButton("Are you a couple? Make a couple profile", Modifier.fillMaxWidth()) { open(Route.CoupleAndSafety) }
        }
    }
    
    /**
     * Receives the screen states as parameters, which match the class fields passed at the call
     * site. It starts the reload through load first, then sets the toast, so the message appears
     * while the profile and its lists are being refetched.
     */
    private fun sendFriendRequest(
        vm: AppViewModel,
        scope: CoroutineScope,
        handle: String,
        onBack: () -> Unit,
        loadedProfile: MutableState<PublicProfile?>,
        posts: SnapshotStateList<PostItem>,
        photos: MutableState<List<PhotoItem>>,
        reels: MutableState<List<PostItem>>,
        friends: MutableState<List<MiniProfile>?>
    ) {
        load(scope, vm, handle, onBack, loadedProfile, posts, photos, reels, friends)
        vm.toast = "Request sent"
    }
}
