package com.valsarel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ReviewMedia
import com.valsarel.app.data.ReviewPost
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope

/**
 * Shows one queued post with Approve and Reject buttons. Either decision sends decidePost and,
 * once it finishes, calls load to refresh both the media and post lists.
 */
@Composable
internal fun ColumnScope.ModerationScreenPostCardContent(
    post: ReviewPost, vm: AppViewModel, scope: CoroutineScope,
    mediaState: MutableState<List<ReviewMedia>>, postsState: MutableState<List<ReviewPost>>
) {
    // A post counts as safe only when every photo has been blurred
    val allSafe = post.media.all { it.status == "BLURRED" }
    // Shows "?" when the post has no profile or the profile has no handle.
    Text(post.profile?.handle?.uppercase() ?: "?", style = MaterialTheme.typography.titleMedium)
    post.caption?.let { Text(it) }
    // Only blurred photos are drawn here; other photos of the post are not shown on this card.
    post.media.filter { it.status == "BLURRED" }.forEach { NetImage(img(vm, "/api/media/${it.id}"), null, modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop) }
    if (!allSafe) Text("Some photos still need a face check (above).", color = Liber.warn, style = MaterialTheme.typography.bodyMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Approve stays enabled even when some photos are not blurred; only the tint and the note
        // differ. A post with no media counts as all blurred and is approved as "Looks good".
        GhostButton("Approve", modifier = Modifier.weight(1f), color = if (allSafe) Liber.ok else Liber.muted, onClick = {
            vm.run(onDone = { load(scope, vm, mediaState, postsState) }) { vm.api.decidePost(post.id, true, if (allSafe) "Looks good" else "Approved (review photo rules)") }
        })
        GhostButton("Reject", modifier = Modifier.weight(1f), color = Liber.danger, onClick = {
            vm.run(onDone = { load(scope, vm, mediaState, postsState) }) { vm.api.decidePost(post.id, false, "Against community rules") }
        })
    }
}
