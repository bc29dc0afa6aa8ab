/*
 * Renders the bodies of moderation cards for one queued photo and one queued post. Each button
 * builds a request through vm.api, runs it with vm.run, and passes loadModeration as the onOk
 * callback so both queues reload from the shared media and posts states. Photo actions are wrapped
 * in remember keyed on vm, scope and the item, so the same click handlers are reused across
 * recompositions until one of those keys changes.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ReviewMedia
import com.valsarel.app.data.ReviewPost
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope

/** الجسم العلوي لبطاقة صورة: العنوان + الصورة الأصلية + إجراءات سريعة. */
@Composable internal fun ColumnScope.ModerationScreenMediaCardContent(
    m: ReviewMedia,
    vm: AppViewModel,
    scope: CoroutineScope,
    media: MutableState<List<ReviewMedia>?>,
    posts: MutableState<List<ReviewPost>?>,
) {
    // Normalises the purpose label to a single leading capital, so "AVATAR" or "avatar" both
    // become "Avatar".
    val purpose = m.purpose.lowercase().replaceFirstChar { it.uppercase() }
    // A missing profile or handle shows "?" in place of the author.
    Text("$purpose · ${m.profile?.handle ?: "?"}", style = MaterialTheme.typography.titleMedium)
    m.reviewNote?.let { Text(it, color = Liber.muted, style = MaterialTheme.typography.bodyMedium) }
    // The aspect ratio falls back to 4:3 when a dimension is missing and is clamped to 0.5–2. For
    // example, 3000×1000 gives 3.0 and is drawn at 2.0, and a zero height gives infinity, which
    // also clamps to 2.
    NetImage(vm.api.originalUrl(m.id), "Original", Modifier.fillMaxWidth()
        .aspectRatio(((m.width ?: 4).toFloat() / (m.height ?: 3)).coerceIn(0.5f, 2f))
        .background(Liber.bg), ContentScale.Fit)
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both quick actions share the row with equal weight.
        GhostButton("No face – OK", Modifier.weight(1f), color = Liber.ok,
            onClick = remember(vm, scope, m) { ModerationNoFaceAction(vm, scope, media, posts, m) })
        GhostButton("Blur whole photo", Modifier.weight(1f), color = Liber.warn,
            onClick = remember(vm, scope, m) { ModerationBlurWholeAction(vm, scope, media, posts, m) })
    }
    // Rejects the photo with a fixed reason and reloads both lists once the call succeeds.
    GhostButton("Reject (against rules)", Modifier.fillMaxWidth(), color = Liber.danger,
        onClick = remember(vm, scope, m) { { vm.run(onOk = { loadModeration(scope, vm, media, posts) }) { vm.api.rejectMedia(m.id, "Against community rules") } } })
}

/**
 * Shows one queued post with Approve and Reject buttons. Either decision sends decidePost and,
 * once it finishes, calls loadModeration to refresh both the media and post lists.
 */
@Composable
internal fun ColumnScope.ModerationScreenPostCardContent(
    post: ReviewPost, vm: AppViewModel, scope: CoroutineScope,
    mediaState: MutableState<List<ReviewMedia>?>, postsState: MutableState<List<ReviewPost>?>
) {
    // A post counts as safe only when every photo has been blurred
    val allSafe = post.media.all { it.status == "BLURRED" }
    // allSafe is true for a post with no media, because all on an empty list is true, so no
    // warning appears and Approve is shown in the ok colour.
    Text(post.profile?.handle?.uppercase() ?: "?", style = MaterialTheme.typography.titleMedium)
    post.caption?.let { Text(it) }
    // Only blurred photos are previewed, each cropped to a 200dp rounded tile.
    post.media.filter { it.status == "BLURRED" }.forEach { NetImage(img(vm, "/api/media/${it.id}"), null, modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop) }
    if (!allSafe) Text("Some photos still need a face check (above).", color = Liber.warn, style = MaterialTheme.typography.bodyMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Approve stays clickable even when some photos are not blurred. Only its colour and the
        // note sent to decidePost change.
        GhostButton("Approve", modifier = Modifier.weight(1f), color = if (allSafe) Liber.ok else Liber.muted, onClick = {
            vm.run(onOk = { loadModeration(scope, vm, mediaState, postsState) }) { vm.api.decidePost(post.id, true, if (allSafe) "Looks good" else "Approved (review photo rules)") }
        })
        GhostButton("Reject", modifier = Modifier.weight(1f), color = Liber.danger, onClick = {
            vm.run(onOk = { loadModeration(scope, vm, mediaState, postsState) }) { vm.api.decidePost(post.id, false, "Against community rules") }
        })
    }
}
