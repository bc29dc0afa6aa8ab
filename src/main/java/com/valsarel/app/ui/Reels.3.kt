package com.valsarel.app.ui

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
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.util.UnstableApi
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem
import com.valsarel.app.ui.theme.Liber

// =========================================================================================================
//  SCREEN: REELS  (vertical video feed, full-bleed PLAYBACK)
// =========================================================================================================

@UnstableApi
@Composable
fun ReelsScreen(
    model: AppViewModel,
    items: List<PostItem>,
    initialIndex: Int,
    onRoute: (Route) -> Unit,
    onLike: (PostItem) -> Unit,
) {
    // The upper bound is raised to at least 0 because coerceIn throws when max < min. With 3
    // items, 7 becomes 2; with no items it becomes 0.
    val startIndex = initialIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    Box(Modifier.fillMaxSize()) {
        // The empty check must come first, since indexing an empty list throws. Only the starting
        // item is checked for videos; other pages render even without video.
        if (items.isEmpty() || items[startIndex].videos.isEmpty()) {
            Text("No reels", Modifier.align(Alignment.Center), color = Liber.muted)
            // This leaves only the Box content lambda, so the pager is never composed for the
            // fallback.
            return@Box
        }
        // The page count is read through a lambda, so the pager follows the list when an item is
        // removed after deletion.
        val pager = rememberPagerState(initialPage = startIndex) { items.size }
        VerticalPager(state = pager, modifier = Modifier.fillMaxSize()) { idx ->
            val item = items[idx]
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                // The active page autoplays; neighbours stay paused.
                PostWidget(
                    media = video(model, item),
                    autoplay = idx == pager.currentPage,
                    posterImage = image(model, item),
                    modifier = Modifier.fillMaxSize(),
                )
                // overlay actions
                ReelOverlay(model, item, onRoute, onLike, onDeleted = {
                    model.vm.removeFeedItem(item.id)
                    model.vm.toast("Reel deleted")
                })
            }
        }
    }
}

@Composable
private fun ReelOverlay(
    model: AppViewModel,
    item: PostItem,
    onRoute: (Route) -> Unit,
    onLike: (PostItem) -> Unit,
    onDeleted: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // This is remembered per page, so an open dialog belongs to the page that opened it.
    var deleteDialog by remember { mutableStateOf(false) }
    if (deleteDialog) {
        val meIsCouple = model.me?.profileKind == "COUPLE"
        // Confirming closes the dialog before deletePost runs, and onDeleted is handed over so
        // removal and the toast follow the delete call.
        DeleteConfirm(
            target = "reel",
            meIsCouple = meIsCouple,
            onDismiss = { deleteDialog = false },
            onConfirm = {
                deleteDialog = false
                model.deletePost(item, onDeleted)
            },
        )
    }
    Box(Modifier.fillMaxSize()) {
        // right action rail
        Column(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 10.dp, bottom = 90.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Any non-null reaction counts as mine, not only a like, and the same flag is passed
            // to toggleLike.
            val mine = item.myReaction != null
            // An emoji replaces the icon whenever a reaction exists. A reaction key missing from
            // REACTIONS falls back to the thumbs-up emoji.
            SideAction(
                emoji = if (mine) REACTIONS[item.myReaction] ?: "👍" else null,
                icon = Icons.Filled.ThumbUp,
                label = if (item.likes > 0) "${item.likes}" else "Like",
                tint = if (mine) Liber.rose else Color.White,
            ) { toggleLike(scope, mine, model, item, onLike) }
            SideAction(null, Icons.Filled.ChatBubble, if (item.comments > 0) "${item.comments}" else "Comment", Color.White) {
                openComments(onRoute, item)
            }
            SideAction(null, Icons.AutoMirrored.Filled.Send, "Send", Color.White) { openSend(onRoute, item) }
            // Delete is offered only on the user's own items.
            if (item.mine) SideAction(null, Icons.Filled.Delete, "Delete", Color.White) { deleteDialog = true }
        }
        // bottom info
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.65f))))
                .padding(start = 14.dp, end = 80.dp, top = 40.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // With no profile the whole header row is skipped, not shown empty.
            item.profile?.let { prof ->
                Row(Modifier.clickable { openProfile(onRoute, prof) }, verticalAlignment = Alignment.CenterVertically) {
                    Avatar(prof.handle, prof.kind, 36, img(model, prof.avatarUrl))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        shown(prof.handle, prof.names, prof.verifiedCouple),
                        color = Color.White, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(6.dp))
                    // The publish time is preferred, and the creation time is the fallback for
                    // unpublished items.
                    Text("\u00b7 " + ago(item.publishedAt ?: item.createdAt), color = Color(0xFFD0D0D0), style = MaterialTheme.typography.bodySmall)
                }
            }
            item.caption?.let { cap -> Text(cap, color = Color.White, maxLines = 3) }
            // Any status other than PUBLISHED gets a warning line, including pending and rejected.
            if (item.status != "PUBLISHED") {
                Text(statusText(item.status, item.rejectReason), color = Liber.warn)
            }
        }
    }
}

@Composable
private fun SideAction(emoji: String?, icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    // The click sits on the whole column, so the label is part of the touch target.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable { onClick() }) {
        if (emoji != null) Text(emoji, fontSize = 28.sp)
        else Icon(icon, null, Modifier.size(30.dp), tint = tint)
        Text(label, color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}
