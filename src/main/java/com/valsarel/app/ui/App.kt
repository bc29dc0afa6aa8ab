/*
 * Builds the app's root UI. LiberApp picks one screen from vm.stage and then draws overlays on top
 * of it: an active call, the lock screen, then the snackbar host. MainShell holds a selected tab
 * plus a stack of Route values and always renders only the top of that stack. Navigation requests
 * arrive either as open/back lambdas passed down to child screens, or through vm.pendingTab and
 * vm.pendingOpen, which are cleared once consumed. vm.toast and vm.calls.error work the same way:
 * each is nulled after it is handled, so a value set once is shown once.
 */
package com.valsarel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.valsarel.app.AppLock
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Stage
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.launch

/** Root application gate + main shell. */
@Composable fun LiberApp(vm: AppViewModel) {
    // One host state is remembered for the app's lifetime, so snackbars queue on it and show one
    // at a time instead of being recreated on every recomposition.
    val snack = remember { SnackbarHostState() }
    // surface toasts as snackbars
    LaunchedEffect(vm.toast) { vm.toast?.let { snack.showSnackbar(it); vm.toast = null } }
    // Call errors are moved into vm.toast and cleared, so the effect above displays them.
    // showSnackbar suspends until the snackbar is dismissed, so vm.toast is cleared only
    // afterwards. Setting a new toast in the meantime changes the key, which cancels the running
    // effect and starts a new one.
    LaunchedEffect(vm.calls.error) { vm.calls.error?.let { vm.toast = it; vm.calls.error = null } }
    // A Box draws its children in order, so each later child (call screen, lock screen, snackbar)
    // paints over the stage screen composed before it.
    Box(Modifier.fillMaxSize().background(Liber.bg)) {
        UpdateCheck(vm)
        PasswordAfterLogin(vm)
        AskForEmail(vm)
        when (vm.stage) {
            // While vm.stage is null, only a centered spinner is shown in place of any stage
            // screen.
            null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = Liber.rose)
            }
            Stage.LOGIN -> WelcomeGate { LoginScreen(vm) }
            Stage.NAME -> NameRequiredScreen(vm)
            Stage.VERIFY -> VerifyScreen(vm)
            Stage.CHOOSE_PROFILE -> ChooseProfileScreen(vm)
            Stage.BASICS -> BasicsScreen(vm)
            Stage.INVITE_PARTNER -> InvitePartnerScreen(vm)
            Stage.MAIN -> MainShell(vm)
        }
        // Active-call overlay; auto-lock applies only once past the login screen.
        vm.calls.ui?.let { ui -> CallScreen(vm, ui) }
        // The lock overlay needs AppLock.locked and a stage that is neither null nor LOGIN. It is
        // composed after the call overlay, so it covers an active call as well.
        if (AppLock.locked && vm.stage != null && vm.stage != Stage.LOGIN) LockScreen()
        // The snackbar host is composed last, so messages remain visible above the lock screen.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter)
            .navigationBarsPadding())
    }
}

/** Tab content + stack navigation. A single stack sits above the current tab,
 * and any screen can push onto it (open profile, comments, preview, pickers). */
@Composable fun MainShell(vm: AppViewModel, start: Tab = Tab.HOME,
                          push: Route? = null) {
    // rememberSaveable keeps the selected tab across configuration changes. The stack below uses
    // plain remember, so it is rebuilt from start and push instead.
    var tab by rememberSaveable { mutableStateOf(start) }
    // push seeds the stack only when it is first remembered. A different push passed on a later
    // recomposition is ignored, because remember has no key.
    val stack = remember { mutableStateListOf<Route>().apply { if (push != null) add(push) } }
    val open: (Route) -> Unit = { stack.add(it) }
    // Popping an empty stack does nothing, so back can be called safely from screens opened as
    // tabs.
    val back: () -> Unit = { if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex) }
    // Consume cross-tab navigation requests from the VM.
    LaunchedEffect(vm.pendingOpen, vm.pendingTab) {
        // pendingTab is handled before pendingOpen: it clears the stack and switches tabs, then
        // any pending route is pushed onto the new tab. Both fields are nulled so a restart of the
        // effect does not replay them.
        vm.pendingTab?.let { stack.clear(); tab = it; vm.pendingTab = null }
        vm.pendingOpen?.let { stack.add(it); vm.pendingOpen = null }
    }
    // Hardware/system back pops the stack, then falls back to Home.
    BackHandler(stack.isNotEmpty() || tab != Tab.HOME) {
        // The handler is enabled only when a route is open or another tab is selected. On Home
        // with an empty stack, back falls through to the system's default handling.
        if (stack.isNotEmpty()) back() else tab = Tab.HOME
    }
    // The last pushed route decides what fills the content area; null means the current tab is
    // shown.
    val top = stack.lastOrNull()
    Column(Modifier.fillMaxSize().background(Liber.bg)
        .statusBarsPadding().navigationBarsPadding()) {
        // The top bar and tabs appear only while the stack is empty, so any pushed screen takes
        // the full height.
        if (top == null) {
            if (tab == Tab.HOME) HomeTopBar(vm, open)
            TopTabs(vm, tab) { tab = it }
        }
        // weight(1f) gives the content area whatever height is left after the bars.
        Box(Modifier.weight(1f)) {
            // Completion callbacks rewrite the stack. CreatePost on [A, CreatePost] pops to [A]
            // and pushes PublishPreview(id) only when id is non-null. EditEvent on [EventPage(a),
            // EditEvent(a)] pops twice to [] and then pushes EventPage(id). EditProfile pops
            // itself, then replaces a Profile underneath with Profile(h) so that page shows the
            // new handle.
            when (top) {
                is Route.Profile -> ProfilePage(vm, top.handle, open, back)
                is Route.ProfileFriends -> ProfileFriendsScreen(vm,
                    top.profileId, top.handle, open, back)
                is Route.Chats -> ChatsScreen(vm, open, back)
                is Route.Search -> SearchScreen(vm, open, back)
                is Route.Moderation -> ModerationScreen(vm, back)
                is Route.Verify18 -> VerifyScreen(vm, back)
                is Route.VerifyCall -> VerifyCallScreen(vm, back)
                is Route.CoupleAndSafety -> MeScreen(vm, open, back)
                is Route.Stories -> StoryViewer(vm, top.startProfileId, open, back)
                is Route.Chat -> ChatScreen(vm, top.conversationId, open, back)
                is Route.ShareTo -> ShareToScreen(vm, top.postId, back)
                is Route.Reactions -> ReactionsScreen(vm, top.postId, open, back)
                is Route.ProfileReels -> ReelsTab(vm, open, top.profileId,
                    top.start, back)
                is Route.VideoPlayer -> VideoPlayerScreen(vm, top.url, back)
                is Route.NewMessage -> NewMessageScreen(vm, open, back)
                is Route.GoLive -> GoLiveScreen(vm, back)
                is Route.LiveWatch -> LiveWatchScreen(vm, top.liveId, open, back)
                is Route.PhotoViewer -> PhotoViewerScreen(vm, top.urls,
                    top.start, back)
                is Route.HideAreas -> HideAreasScreen(vm, top, back)
                is Route.Comments -> CommentsScreen(vm, top.postId, open, back)
                is Route.PostView -> PostViewScreen(vm, top.postId, open, back)
                is Route.PublishPreview -> PublishPreviewScreen(vm, top.postId, open, back)
                is Route.CreatePost -> CreatePostScreen(vm, back) { id ->
                    back(); if (id != null) open(Route.PublishPreview(id))
                }
                is Route.CreateStory -> CreateStoryScreen(vm, back)
                is Route.CreateReel -> CreateReelScreen(vm, back) { id ->
                    back(); open(Route.PublishPreview(id))
                }
                is Route.Desires -> DesiresScreen(vm, back)
                // A saved new handle renames my profile page under the editor.
                is Route.EditProfile -> EditProfileScreen(vm, back) { h ->
                    back(); if (stack.lastOrNull() is Route.Profile) stack[stack.lastIndex] = Route.Profile(h)
                }
                is Route.MyPosts -> MyPostsScreen(vm, open, back)
                is Route.Friends -> FriendsScreen(vm, open, back)
                is Route.Settings -> SettingsScreen(vm, back, open)
                is Route.Premium -> PremiumScreen(vm, open, back)
                is Route.Groups -> GroupsScreen(vm, open, back)
                is Route.GroupChat -> GroupChatScreen(vm, top.groupId, open, back)
                is Route.GroupInfo -> GroupInfoScreen(vm, top.groupId, open, back)
                is Route.CreateGroup -> CreateGroupScreen(vm, back) { id ->
                    back(); open(Route.GroupInfo(id))
                }
                is Route.Events -> EventsScreen(vm, open, back)
                is Route.EventPage -> EventScreen(vm, top.eventId, open, back)
                is Route.MeetInvites -> MeetInvitesScreen(vm, open, back)
                is Route.CreateEvent -> CreateEventScreen(vm, back, { id -> back(); open(Route.EventPage(id)) })
                is Route.EditEvent -> CreateEventScreen(vm, back, { id -> back(); back(); open(Route.EventPage(id)) }, top.eventId)
                is Route.EventOrganizer -> EventOrganizerScreen(vm, open, back)
                // With an empty stack the selected tab is shown. Chats gets a null back here
                // because there is nothing to pop.
                null -> when (tab) {
                    Tab.HOME -> HomeFeed(vm, open)
                    Tab.PEOPLE -> PeopleTab(vm, open)
                    Tab.REELS -> ReelsTab(vm, open)
                    Tab.CHATS -> ChatsScreen(vm, open, null)
                    Tab.ALERTS -> NotificationsTab(vm, open)
                    Tab.MENU -> MenuTab(vm, open)
                }
            }
        }
    }
}

/** Home top bar: Vyorify logo + Create + Search + Chats (with unread badge). */
@Composable fun HomeTopBar(vm: AppViewModel, open: (Route) -> Unit) {
    // showCreate and showNote are separate flags, so choosing a note closes the sheet first and
    // then opens the dialog. The two are never shown together from this path.
    var showCreate by remember { mutableStateOf(false) }
    var showNote by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A null route from the sheet only closes it; a real route is pushed onto the MainShell stack
    // through open.
    if (showCreate) CreateSheet(
        onPick = { route -> showCreate = false; if (route != null) open(route) },
        onOpenNote = { showCreate = false; showNote = true },
        onDismiss = { showCreate = false })
    // Notes are reloaded after the dialog closes, on a scope tied to this composable. Leaving the
    // top bar cancels a reload still in progress.
    if (showNote) NoteDialog(vm, null, onDone = { showNote = false; scope.launch { reloadNotes(vm, vm.cache.homeFeed.notes) } })
    Row(Modifier.fillMaxWidth().background(Liber.surface)
        .padding(start = 16.dp, top = 8.dp, end = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Brand wordmark: logo + name
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The logo and name sit in a weighted row that takes all spare width, pushing the
            // three buttons to the right edge.
            BrandRings(Modifier.size(30.dp), false)
            Spacer(Modifier.size(6.dp))
            Text("Vyorify", color = Liber.rose, fontSize = 27.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp)
        }
        RoundIcon(Icons.Filled.Add, "Create") { showCreate = true }
        Spacer(Modifier.size(8.dp))
        RoundIcon(Icons.Filled.Search, "Search") { open(Route.Search) }
        Spacer(Modifier.size(8.dp))
        // The badge is drawn inside the same Box as the Chats button and nudged past its top-right
        // corner, so it overlaps the circle's edge.
        Box { RoundIcon(liberChatIcon, "Chats") { open(Route.Chats) }
            CountBadge(vm.badges.messages,
                Modifier.align(Alignment.TopEnd).offset(2.dp, (-2).dp)) }
    }
}
/**
 * Clip is applied before background and clickable, so both the fill and the touch ripple stay
 * inside the 40dp circle.
 */
@Composable fun RoundIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    Box(Modifier.size(40.dp).clip(CircleShape).background(Liber.surfaceHigh)
        .clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, label, Modifier.size(22.dp), tint = Liber.text)
    }
}

/** Top tab bar — icon per tab with a count badge, rose underline on the active tab. */
@Composable private fun TopTabs(vm: AppViewModel, tab: Tab,
                                onTab: (Tab) -> Unit) {
    Column(Modifier.background(Liber.surface)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Tab.entries order sets the left-to-right order, and each tab gets an equal share of
            // the width.
            Tab.entries.forEach { t ->
                val on = t == tab
                // Only People, Chats and Alerts take counts from vm.badges; every other tab passes
                // 0 to CountBadge.
                val badge = when (t) {
                    Tab.PEOPLE -> vm.badges.requests
                    Tab.CHATS -> vm.badges.messages
                    Tab.ALERTS -> vm.badges.notifications
                    else -> 0
                }
                // The whole column, icon and underline together, is the touch target for switching
                // tabs.
                Column(Modifier.weight(1f).clickable { onTab(t) },
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.padding(top = 10.dp, bottom = 8.dp)) {
                        Icon(t.icon, t.label, Modifier.size(26.dp),
                            tint = if (on) Liber.rose else Liber.muted)
                        CountBadge(badge, Modifier.align(Alignment.TopEnd)
                            .offset(10.dp, (-6).dp))
                    }
                    // Inactive tabs still draw a 3dp bar in the surface color, so all tabs keep
                    // the same height and the active underline causes no layout shift.
                    Box(Modifier.fillMaxWidth().height(3.dp)
                        .background(if (on) Liber.rose else Liber.surface))
                }
            }
        }
        // A divider separates the tab row from the content below it.
        HorizontalDivider(color = Liber.line)
    }
}

/** Biometric/PIN lock gate shown while the app is locked. */
@Composable private fun LockScreen() {
    val ctx = LocalContext.current
    // When the context is not a FragmentActivity, activity is null and neither the automatic nor
    // the tap prompt is ever shown.
    val activity = ctx as? FragmentActivity
    // Keyed on Unit, the prompt fires once each time the lock screen enters composition. Tapping
    // anywhere on the screen asks again.
    LaunchedEffect(Unit) { activity?.let { AppLock.prompt(it) } }
    // The fully qualified Box and Column are the same layout functions imported above.
    androidx.compose.foundation.layout.Box(Modifier.fillMaxSize().background(Liber.bg)
        .clickable { activity?.let { AppLock.prompt(it) } },
        contentAlignment = Alignment.Center) {
        androidx.compose.foundation.layout.Column(
            horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.Lock, null, Modifier.size(56.dp), tint = Liber.rose)
            Spacer(Modifier.height(16.dp))
            // The title and hint below use theme typography, while their colors come from the
            // theme object used throughout this file.
            Text("Vyorify is locked", color = Liber.text,
                style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text("Tap to unlock with your fingerprint, face or PIN", color = Liber.muted,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}
