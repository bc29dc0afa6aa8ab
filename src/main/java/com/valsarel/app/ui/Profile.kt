/*
 * A profile page: cover and avatar, who they are, friendship and its actions, then the tabs Posts,
 * About, Friends, Photos and Reels. On my own page: add to story, edit, the photos' menu (view,
 * change, hide more areas, remove), the status banner and the profile-strength card.
 */
package com.valsarel.app.ui

import android.Manifest
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.Labels
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.Person
import com.valsarel.app.data.PhotoItem
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.Presence
import com.valsarel.app.data.PublicProfile
import com.valsarel.app.ui.theme.Liber
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A photo of my own page on screen over it: a new one picked ([uri]) to review, or the saved one ([url]) to hide areas on. */
private class PhotoOverlay(val which: String, val uri: Uri? = null, val url: String? = null)

/**
 * While an overlay is set it replaces the whole page and nothing else is drawn; otherwise a top
 * bar, a spinner until the profile arrives, then the list, and after it whichever dialogs their
 * flags currently ask for.
 */
@Composable
fun ProfilePage(vm: AppViewModel, handle: String, open: (Route) -> Unit, back: () -> Unit) {
    /**
     * Loads launched here are tied to this composition and are cancelled when the page leaves it.
     */
    val scope = rememberCoroutineScope()
    /**
     * State keyed by handle starts empty again when another profile is opened in the same place,
     * so old data never shows under the new handle.
     */
    val loadedProfile = remember(handle) { mutableStateOf<PublicProfile?>(null) }
    val posts = remember(handle) { mutableStateListOf<PostItem>() }
    val photos = remember(handle) { mutableStateOf<List<PhotoItem>>(emptyList()) }
    val reels = remember(handle) { mutableStateOf<List<PostItem>>(emptyList()) }
    val friends = remember(handle) { mutableStateOf<List<MiniProfile>?>(null) }
    /**
     * Index of the chosen tab: 0 Posts, 1 About, 2 Friends, 3 Photos, any other value Reels.
     */
    val tab = remember(handle) { mutableStateOf(0) }
    /**
     * These flags are not keyed by handle, so they keep their values when the handle changes.
     */
    val menu = remember { mutableStateOf(false) }
    val reporting = remember { mutableStateOf(false) }
    val confirmBlock = remember { mutableStateOf(false) }
    val respond = remember { mutableStateOf(false) }
    val meetWith = remember { mutableStateOf<MiniProfile?>(null) }
    /**
     * Which photo the menu is for: "avatar", or any other value for the cover; null hides the
     * menu.
     */
    val photoMenu = remember { mutableStateOf<String?>(null) }
    /**
     * Set by pick just before the picker opens and read back in the picker's callback, since the
     * picker result carries only the uri.
     */
    val uploadWhich = remember { mutableStateOf<String?>(null) }
    val removeAsk = remember { mutableStateOf<String?>(null) }
    val overlay = remember { mutableStateOf<PhotoOverlay?>(null) }
    /**
     * The uri is null when the user cancels; then no overlay opens, and uploadWhich is cleared in
     * every case.
     */
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val which = uploadWhich.value
        if (uri != null && which != null) overlay.value = PhotoOverlay(which, uri = uri)
        uploadWhich.value = null
    }
    // A call starts once the microphone (and for video the camera) may be used.
    var pendingCall by remember { mutableStateOf<Triple<String, String, MiniProfile>?>(null) }
    /**
     * Runs the parked call only if every requested permission was granted; a single denial shows a
     * toast instead.
     */
    val askCall = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        pendingCall?.let { (conv, kind, peer) -> if (granted.values.all { it }) vm.calls.start(conv, kind, peer) else vm.setToast("Calls need your permission to use the microphone and camera.") }
        // Cleared either way, so a later permission result cannot start an old call.
        pendingCall = null
    }
    /**
     * Starts at once when permissions are already held; otherwise parks the call and asks, and
     * askCall finishes it.
     */
    val call: (String, String, MiniProfile) -> Unit = { conv, kind, peer ->
        if (vm.calls.hasPermissions(kind)) vm.calls.start(conv, kind, peer)
        else {
            pendingCall = Triple(conv, kind, peer)
            // VIDEO asks for microphone and camera; any other kind asks for the microphone only.
            askCall.launch(if (kind == "VIDEO") arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO))
        }
    }
    /**
     * Restarts the load whenever handle changes, cancelling one still running for the old handle.
     */
    LaunchedEffect(handle) { load(scope, vm, handle, back, loadedProfile, posts, photos, reels, friends) }

    /**
     * Copied into a local so the null check below smart-casts.
     */
    val shownOver = overlay.value
    if (shownOver != null) {
        // Both overlay kinds report through onResult, which closes the overlay and reloads when
        // the photo changed.
        val onResult = ProfilePageOnResult(overlay, scope, vm, handle, back, loadedProfile, posts, photos, reels, friends)
        // A uri means a freshly picked photo to review; otherwise the overlay came from Hide more
        // areas, which only sets it with a non-null url.
        if (shownOver.uri != null) ProfilePhotoReview(vm, shownOver.which, shownOver.uri) { onResult(it) }
        else ProfilePhotoHideMore(vm, shownOver.which, shownOver.url!!) { onResult(it) }
        // Returning here also skips every dialog below while an overlay is up.
        return
    }
    /**
     * Null until load sets it.
     */
    val p = loadedProfile.value
    Column(Modifier.fillMaxSize().background(Liber.bg)) {
        // Until the profile arrives the bar shows only "@handle".
        TopBar(p?.let { shown(it.handle, it.names, it.verifiedCouple) } ?: at(handle), back)
        if (p == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Liber.rose) }
            // Leaves only the Column; the check after it then skips the dialogs as well.
            return@Column
        }
        // Decides my own page by comparing ids; with no signed-in me the comparison is against
        // null.
        val self = p.id == vm.me?.profileId
        LazyColumn(Modifier.fillMaxSize()) {
            // The lambdas take untyped arguments and cast them back, so passing anything other
            // than a Route, or strings and a MiniProfile, throws ClassCastException.
            ProfilePageListContent(self, posts, p, { open(it as Route) }, tab, picker, vm, photoMenu, uploadWhich, friends,
                { c, k, peer -> call(c as String, k as String, peer as MiniProfile) }, scope, handle, back,
                loadedProfile, meetWith, respond, photos, reels, menu, reporting, confirmBlock).invoke(this)
        }
    }
    /**
     * Every dialog below needs a loaded profile.
     */
    if (p == null) return
    /**
     * Reloads the profile and all its tabs.
     */
    val reload = { load(scope, vm, handle, back, loadedProfile, posts, photos, reels, friends) }
    if (reporting.value) ReportDialog(vm, "Report ${shown(p.handle, p.names)}", profileId = p.id) { reporting.value = false }
    /**
     * Blocking is confirmed by the button passed as confirmButton; Cancel only clears the flag.
     */
    if (confirmBlock.value) AlertDialog(onDismissRequest = { confirmBlock.value = false },
        title = { Text("Block ${shown(p.handle, p.names)}?") },
        text = { Text("You won't see each other anywhere, and any friendship or request between you ends.") },
        confirmButton = { ProfileBlockButton(vm, back, p, confirmBlock) },
        dismissButton = { TextButton(onClick = { confirmBlock.value = false }) { Text("Cancel") } })
    /**
     * Shown to answer a friend request; Decline closes the dialog and sends "decline" through act.
     */
    if (respond.value) AlertDialog(onDismissRequest = { respond.value = false },
        title = { Text("${shown(p.handle, p.names)} wants to be friends") },
        confirmButton = { ProfilePageAcceptButton(vm, scope, handle, back, respond, loadedProfile, posts, photos, reels, friends)() },
        dismissButton = {
            TextButton(onClick = { respond.value = false; act(vm, loadedProfile, scope, handle, back, posts, photos, reels, friends, "decline") }) { Text("Decline") }
        })
    /**
     * Example: which = "avatar" uses avatarUrl; any other value uses coverUrl.
     */
    photoMenu.value?.let { which ->
        val url = if (which == "avatar") p.avatarUrl else p.coverUrl
        // Closes the menu first, then runs the chosen action, so the next dialog or picker never
        // opens over it.
        val choose = { then: () -> Unit -> photoMenu.value = null; then() }
        AlertDialog(onDismissRequest = { photoMenu.value = null },
            title = { Text(if (which == "avatar") "Profile photo" else "Cover photo") },
            text = {
                Column {
                    // View, Hide more areas and Remove need an existing photo; Change is always
                    // offered.
                    if (url != null) TextButton(onClick = { choose { open(Route.PhotoViewer(listOf(url))) } }) { Text("View") }
                    TextButton(onClick = { choose { pick(picker, uploadWhich, which) } }) { Text("Change") }
                    // An overlay with url and no uri opens the hide-areas editor rather than the
                    // review.
                    if (url != null) TextButton(onClick = { choose { overlay.value = PhotoOverlay(which, url = url) } }) { Text("Hide more areas") }
                    if (url != null) TextButton(onClick = { choose { removeAsk.value = which } }) { Text("Remove", color = Liber.danger) }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { photoMenu.value = null }) { Text("Close") } })
    }
    /**
     * Confirming closes this dialog at once and removes the photo through vm.run, reloading the
     * page only on success.
     */
    removeAsk.value?.let { which ->
        AlertDialog(onDismissRequest = { removeAsk.value = null },
            title = { Text(if (which == "avatar") "Remove your profile photo?" else "Remove your cover photo?") },
            confirmButton = {
                TextButton(onClick = { removeAsk.value = null; vm.run(onOk = reload) { profilePageRemovePhoto(vm, which) } }) { Text("Remove", color = Liber.danger) }
            },
            dismissButton = { ProfilePageRemoveAskButton(removeAsk)() })
    }
    /**
     * Non-null while a meeting invite is being written to that person; closing clears it.
     */
    meetWith.value?.let { MeetInviteDialog(vm, it) { meetWith.value = null } }
}

/** The page's list: header, info, my banner and strength card, the tabs and the chosen tab's content. */
@Suppress("UNCHECKED_CAST")
internal fun profilePageListContent(
    self: Boolean, posts: SnapshotStateList<*>, profile: PublicProfile, open: (Any?) -> Any?, tab: MutableState<*>,
    picker: ManagedActivityResultLauncher<*, *>, vm: AppViewModel, photoMenu: MutableState<*>, uploadWhich: MutableState<*>,
    friends: MutableState<*>, call: (Any?, Any?, Any?) -> Any?, scope: CoroutineScope, handle: String, onBack: () -> Any?,
    loadedProfile: MutableState<*>, meetWith: MutableState<*>, respond: MutableState<*>, photos: MutableState<*>,
    reels: MutableState<*>, menu: MutableState<*>, reporting: MutableState<*>, confirmBlock: MutableState<*>, list: LazyListScope,
) {
    // The list gets its callbacks and state untyped; these lines wrap and cast them back once so
    // the items below work with real types.
    val go: (Route) -> Unit = { open(it) }
    val back: () -> Unit = { onBack() }
    // These casts check only the holder's class, not its element type, so a wrong element type
    // fails later where an element is used.
    val postList = posts as SnapshotStateList<PostItem>
    val tabState = tab as MutableState<Int>
    val friendsState = friends as MutableState<List<MiniProfile>?>
    val pState = loadedProfile as MutableState<PublicProfile?>
    val photosState = photos as MutableState<List<PhotoItem>>
    val reelsState = reels as MutableState<List<PostItem>>
    // Item keys must be unique in the LazyColumn, so post ids used as keys below must not repeat
    // or equal these fixed keys.
    list.item("head") {
        ProfileItemContent(self, profile, go, photoMenu as MutableState<String?>,
            picker as ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, vm, uploadWhich as MutableState<String?>)(this)
    }
    list.item("info") {
        ProfileItem(profile, self, go, friendsState, tabState, vm, { c, k, peer -> call(c, k, peer) }, scope, handle, back, pState,
            meetWith as MutableState<MiniProfile?>, respond as MutableState<Boolean>, postList, photosState, reelsState,
            menu as MutableState<Boolean>, reporting as MutableState<Boolean>, confirmBlock as MutableState<Boolean>)(this)
    }
    // The status banner and the strength card are added only on my own page.
    if (self) {
        list.item("banner") { with(ProfileBannerItem(vm)) { Content() } }
        list.item("strength") { with(ProfileStrengthItem(vm, go)) { Content() } }
    }
    list.item("tabs") { ProfileTabsItem(tabState) }
    // Only the chosen tab's items are added; the header, info and tab row stay above in every
    // case.
    when (tabState.value) {
        0 -> {
            // The composer item appears only on my own page.
            if (self) list.item("composer", content = profilePostComposerItem(go, profile, vm))
            // With no posts this adds a placeholder, and the items call below then adds nothing
            // since the size is 0.
            if (postList.isEmpty()) list.item("no posts", content = emptyPostsItem(self))
            // Keyed by post id, so items keep their state across reloads; a repeated id makes the
            // LazyColumn throw.
            list.items(postList.size, key = { postList[it].id },
                itemContent = ProfilePostItem(postList, vm, go, self, scope, handle, back, postList, pState, photosState, reelsState, friendsState))
        }
        1 -> {
            // Passes tabState in so the details item can switch tabs.
            list.item("details", content = profileDetailsItem(self, profile, go, tabState))
            list.item("about") { ProfileAbout(vm, profile) }
        }
        // A null friends value means they keep friends hidden, unlike an empty list.
        2 -> list.item("friends") { ProfileFriendsTab(vm, profile, friendsState.value, go) }
        3 -> list.item("photos") { PhotoGridItem(photosState, vm, go) }
        else -> list.item("reels") { with(ProfileReelsItem(self, reelsState, go, profile, vm)) { invoke() } }
    }
}

/** A photo overlay closed: it goes, and the page reloads when [refresh] says the photo changed. */
@Suppress("UNCHECKED_CAST")
fun profilePageOnResult(
    overlay: MutableState<*>, scope: CoroutineScope, vm: AppViewModel, handle: String, onBack: () -> Any?, profile: MutableState<*>,
    posts: SnapshotStateList<*>, photos: MutableState<*>, reels: MutableState<*>, friends: MutableState<*>, refresh: Boolean,
) {
    (overlay as MutableState<Any?>).value = null
    // The overlay is closed before this, so the page shows again even when nothing reloads.
    if (refresh) load(scope, vm, handle, { onBack() }, profile as MutableState<PublicProfile?>, posts as SnapshotStateList<PostItem>,
        photos as MutableState<List<PhotoItem>>, reels as MutableState<List<PostItem>>, friends as MutableState<List<MiniProfile>?>)
}

/** Loads the profile of [handle] and then its posts, photos, reels and friends; a profile that can't be opened goes back. */
internal fun load(scope: CoroutineScope, vm: AppViewModel, handle: String, onBack: () -> Unit, profile: MutableState<PublicProfile?>,
                  posts: SnapshotStateList<PostItem>, photos: MutableState<List<PhotoItem>>, reels: MutableState<List<PostItem>>,
                  friends: MutableState<List<MiniProfile>?>) {
    // Each call starts its own coroutine in scope.
    scope.launch {
        // Only ApiException is caught: it shows its message, goes back and stops this load; other
        // exceptions are not caught here.
        val p = try { vm.api.profile(handle) } catch (e: ApiException) { vm.setToast(e.message); onBack(); return@launch }
        // The profile is set before the rest loads, so the header can show while posts, photos,
        // reels and friends are still being fetched.
        profile.value = p
        loadProfileData(posts, vm, p, photos, reels, friends)
    }
}

/** Answers the friend request between me and the shown profile with [action], then reloads the page. */
internal fun act(vm: AppViewModel, profile: MutableState<PublicProfile?>, scope: CoroutineScope, handle: String, onBack: () -> Unit,
                 posts: SnapshotStateList<PostItem>, photos: MutableState<List<PhotoItem>>, reels: MutableState<List<PostItem>>,
                 friends: MutableState<List<MiniProfile>?>, action: String) {
    // Without a pending request id there is nothing to answer, and nothing happens.
    val id = profile.value?.friendship?.requestId ?: return
    // On success the badges are refreshed and then the whole page reloads; on failure vm.run
    // handles it and nothing reloads.
    vm.run(onOk = { vm.refreshBadges(); load(scope, vm, handle, onBack, profile, posts, photos, reels, friends) }) { vm.api.requestAction(id, action) }
}

/** Calls the shown profile ([kind] AUDIO or VIDEO) in our chat. */
internal fun callNow(vm: AppViewModel, profile: MutableState<PublicProfile?>, call: (String, String, MiniProfile) -> Unit, kind: String) {
    // Does nothing until the profile has loaded.
    val p = profile.value ?: return
    // The chat id comes from openChat inside vm.run, and the peer is built from the shown
    // profile's own fields.
    vm.run { call(vm.api.openChat(p.id).id, kind, MiniProfile(p.id, p.handle, p.kind, avatarUrl = p.avatarUrl, names = p.names, verifiedCouple = p.verifiedCouple)) }
}

/** Opens the photo picker for my avatar or cover ([which]). */
internal fun pick(picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, uploadWhich: MutableState<String?>, which: String) {
    // Must be set before launch, because the picker callback reads it to know which photo was
    // picked.
    uploadWhich.value = which
    // Only images can be chosen, never videos.
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * A 36dp round camera button laid over a photo.
 */
@Composable
internal fun CameraChip(modifier: Modifier, onClick: () -> Unit) =
    Box(modifier.size(36.dp).clip(CircleShape).background(Liber.surfaceHigh).clickable(onClick = onClick), Alignment.Center) {
        Icon(Icons.Filled.PhotoCamera, "Change photo", Modifier.size(20.dp), tint = Liber.text)
    }

/**
 * An icon-only rounded button; label becomes the icon's content description.
 */
@Composable
internal fun IconPill(icon: ImageVector, label: String, onClick: () -> Unit) =
    Row(Modifier.clip(RoundedCornerShape(20.dp)).background(Liber.surfaceHigh).clickable(onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically) { Icon(icon, label, Modifier.size(20.dp), tint = Liber.text) }

/**
 * Draws nothing when not verified.
 */
@Composable
internal fun VerifiedBadge(verified: Boolean) { if (verified) Text("✅", Modifier.padding(end = 4.dp)) }

/**
 * Draws nothing when not official.
 */
@Composable
internal fun OfficialBadge(official: Boolean) { if (official) Text("📢", Modifier.padding(end = 4.dp)) }

@Composable
internal fun CoupleBadge() = Text("💞 Verified couple", color = Liber.rose, fontWeight = FontWeight.SemiBold,
    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Liber.rose.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 3.dp))

/**
 * The emoji sits in a fixed 28dp column so the texts of several lines start at the same point.
 */
@Composable
internal fun DetailLine(emoji: String, text: String) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text(emoji, Modifier.width(28.dp))
    Text(text, color = Liber.text)
}

fun at(handle: String) = "@$handle"

/** "Couple · Asha 30, Ravi 32": the category and the people behind a profile; null when neither is known. */
fun whoLine(kind: String, category: String, people: List<Person>): String? {
    // A known category takes its label; otherwise kind is lowercased with its first letter raised,
    // as "COUPLE" becomes "Couple".
    val label = Labels.categories[category] ?: kind.lowercase().replaceFirstChar { it.uppercase() }
    // Each person gives name and age joined by a space; one with neither is dropped. Example: Asha
    // aged 30 and Ravi with no age give "Asha 30, Ravi".
    val who = people.mapNotNull { p -> listOfNotNull(p.name, p.age?.toString()).joinToString(" ").ifEmpty { null } }.joinToString(", ")
    // With no people named only the label is returned, as "Couple"; otherwise "Couple · Asha 30,
    // Ravi".
    return if (who.isEmpty()) label else "$label · $who"
}

/** "Active now", or when they were last; null when they don't show it. */
fun lastSeen(presence: Presence?): String? = when {
    // Null presence means they don't share it.
    presence == null -> null
    // Online wins over any last-seen time.
    presence.online -> "Active now"
    // The text ago returns is put into "Active … ago", except "now", which reads "Active just
    // now".
    presence.lastSeenAt != null -> ago(presence.lastSeenAt).let { if (it == "now") "Active just now" else "Active $it ago" }
    else -> null
}

/** A notice on my page while my profile is not live (paused, or waiting for my partner). */
@Composable
fun ProfileStateBanner(vm: AppViewModel) {
    // Any other status, or no signed-in me, shows no banner.
    val text = when (vm.me?.profileStatus) {
        "PAUSED" -> "⏸ Your profile is paused: nobody finds it or can send you requests. Resume it in Couple & safety."
        "DRAFT" -> "⏳ Your couple profile goes live once your partner joins."
        else -> return
    }
    Box(Modifier.fillMaxWidth().background(Liber.surface).padding(12.dp)) { Banner(text, Liber.warn) }
}

/** How complete my profile is, with what is missing; each step opens where it is done. */
@Composable
fun ProfileStrengthCard(vm: AppViewModel, open: (Route) -> Unit) {
    // Runs once each time the card enters composition; until the cache is filled the card draws
    // nothing.
    LaunchedEffect(Unit) { loadMyProfile(vm) }
    val p = vm.cache.myProfile ?: return
    // Each step is whether it is done, its text and where to do it; the two photo steps have no
    // route.
    val steps = listOf(
        Triple(p.avatarUrl != null, "📷 Add a profile photo", null),
        Triple(p.coverUrl != null, "🖼 Add a cover photo", null),
        Triple(!p.bio.isNullOrBlank(), "✍️ Write a few words about you", Route.EditProfile),
        Triple(!p.city.isNullOrBlank(), "📍 Add your city", Route.EditProfile),
        Triple(p.lookingFor.isNotEmpty(), "💞 Say who you are looking for", Route.EditProfile),
    )
    // Counts the steps already done.
    val done = steps.count { it.first }
    // The card disappears once all five steps are done.
    if (done == steps.size) return
    Column(Modifier.fillMaxWidth().background(Liber.surface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Integer percent: 3 of 5 done gives 300 / 5 = 60%, 2 of 5 gives 40%.
        Text("Profile strength ${done * 100 / steps.size}%", color = Liber.text, fontWeight = FontWeight.Bold)
        // The same share as a fraction, 3 of 5 giving 0.6.
        LinearProgressIndicator({ done.toFloat() / steps.size }, Modifier.fillMaxWidth(), color = Liber.rose, trackColor = Liber.surfaceHigh)
        // Only missing steps are listed; those with a route are rose and open it on click, the
        // photo steps are muted and not clickable.
        for ((ok, text, route) in steps) if (!ok) Text(text, Modifier.clickable(enabled = route != null) { route?.let(open) }.padding(vertical = 4.dp),
            color = if (route != null) Liber.rose else Liber.muted)
    }
    // The gap follows only when the card is shown.
    SectionGap()
}

/** The About tab: the people, what we share, their desires and limits (when they show them). */
@Composable
private fun ProfileAbout(vm: AppViewModel, p: PublicProfile) {
    // Every section after the members is optional and decided by the profile's own data.
    Column(Modifier.fillMaxWidth().background(Liber.surface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("About", color = Liber.text, style = MaterialTheme.typography.titleLarge)
        // "FEMALE" shows 👩 and any other value 👨; a missing name reads "Member", as "Member, 34".
        for (m in p.members) DetailLine(if (m.gender == "FEMALE") "👩" else "👨", listOfNotNull(m.name ?: "Member", m.age?.toString()).joinToString(", "))
        // Without a match there is no shared list and the section is skipped.
        val common = p.match?.common.orEmpty()
        if (common.isNotEmpty()) {
            Text("You both want", color = Liber.muted)
            ChipRow { common.forEach { Chip(Labels.desire(it, vm.catalog), true) } }
        }
        val desires = p.desires
        // Null desires means hidden and says so; an empty list shows nothing.
        if (desires == null) Text("Their desires are shown only to those they choose.", color = Liber.muted)
        else if (desires.isNotEmpty()) {
            Text("Desires", color = Liber.muted)
            ChipRow { desires.forEach { Chip(Labels.desire(it, vm.catalog), true) } }
        }
        // Null or empty limits show no section.
        p.limits?.takeIf { it.isNotEmpty() }?.let { limits ->
            Text("Limits", color = Liber.muted)
            // Limits use the danger accent to set them apart from desires.
            ChipRow { limits.forEach { Chip(Labels.desire(it, vm.catalog), true, accent = Liber.danger) } }
        }
    }
}

/** The Friends tab: up to nine friends and the way to all of them; or that they keep them hidden. */
@Composable
private fun ProfileFriendsTab(vm: AppViewModel, p: PublicProfile, friends: List<MiniProfile>?, open: (Route) -> Unit) {
    // A null list means they hide their friends, which differs from an empty one.
    when {
        friends == null -> Empty("${shown(p.handle, p.names)} keeps their friends hidden.")
        friends.isEmpty() -> Empty("No friends yet.")
        else -> Column(Modifier.fillMaxWidth().background(Liber.surface).padding(8.dp)) {
            // At most nine friends in rows of three. Example: 7 friends give rows of 3, 3 and 1.
            for (row in friends.take(9).chunked(3)) Row {
                for (f in row) FriendTile(vm, f, Modifier.weight(1f)) { open(Route.Profile(f.handle)) }
                // Fills a short last row with spacers, so a single tile keeps one third of the
                // width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            // Opens the full list by the profile's id and handle.
            GhostButton("See all friends", Modifier.fillMaxWidth()) { open(Route.ProfileFriends(p.id, p.handle)) }
        }
    }
}

/** Asks a friend to meet: when (local time), where, the city and a note. */
@Composable
private fun MeetInviteDialog(vm: AppViewModel, to: MiniProfile, onClose: () -> Unit) {
    // The fields keep their text across recompositions and start empty each time the dialog opens.
    var at by remember { mutableStateOf("") }
    var place by remember { mutableStateOf("") }
    var city by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // Send is enabled only with a time and a place; the time text has its space turned into 'T',
    // is read as a local date-time in the device's zone and sent as an instant, while a text that
    // doesn't parse only shows a toast. Place is trimmed; city and note go as typed.
    AlertDialog(onDismissRequest = onClose,
        title = { Text("Invite ${shown(to.handle, to.names)} to meet") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The hint shows the one layout the time parse accepts: date, a space, then hours
                // and minutes.
                Field(at, { at = it }, "When (2025-06-21 19:30)")
                Field(place, { place = it }, "Where")
                Field(city, { city = it }, "City")
                Field(note, { note = it }, "Note (optional)")
            }
        },
        confirmButton = {
            TextButton(enabled = at.isNotBlank() && place.isNotBlank(), onClick = {
                val iso = runCatching { LocalDateTime.parse(at.trim().replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toString() }.getOrNull()
                if (iso == null) vm.setToast("Please give the time as 2025-06-21 19:30.")
                else vm.run(onOk = { vm.setToast("Invitation sent"); onClose() }) { vm.api.sendMeetInvite(to.id, iso, place.trim(), city, note) }
            }) { Text("Send") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } })
}
