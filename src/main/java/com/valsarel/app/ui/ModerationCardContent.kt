package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ReviewMedia
import com.valsarel.app.data.ReviewPost
import com.valsarel.app.ui.theme.Liber
import kotlinx.coroutines.CoroutineScope

/** الجسم العلوي لبطاقة صورة: العنوان + الصورة الأصلية + إجراءات سريعة. */
@Composable private fun ColumnScope.ModerationCardContent(
    m: ReviewMedia,
    vm: AppViewModel,
    scope: CoroutineScope,
    media: MutableState<List<ReviewMedia>>,
    posts: MutableState<List<ReviewPost>>,
) {
    // Normalises case for display, e.g. "FACE" or "face" becomes "Face".
    val purpose = m.purpose.lowercase().replaceFirstChar { it.uppercase() }
    Text("$purpose · ${m.profile?.handle ?: "?"}", style = MaterialTheme.typography.titleMedium)
    m.reviewNote?.let { Text(it, color = Liber.muted, style = MaterialTheme.typography.bodyMedium) }
    // Missing dimensions fall back to 4:3. The ratio is clamped to 0.5–2, so a 100×1000 image
    // (0.1) is laid out at 0.5 and a zero height (infinite ratio) at 2.
    NetImage(vm.api.originalUrl(m.id), "Original", Modifier.fillMaxWidth()
        .aspectRatio(((m.width ?: 4).toFloat() / (m.height ?: 3)).coerceIn(0.5f, 2f))
        .background(Liber.bg), ContentScale.Fit)
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // These callbacks are rebuilt only when vm, scope or m change.
        GhostButton("No face – OK", Modifier.weight(1f), color = Liber.ok,
            onClick = remember(vm, scope, m) { ModerationNoFaceAction(vm, scope, media, posts, m) })
        GhostButton("Blur whole photo", Modifier.weight(1f), color = Liber.warn,
            onClick = remember(vm, scope, m) { ModerationBlurWholeAction(vm, scope, media, posts, m) })
    }
    // On success both lists are reloaded so the screen shows the server's state after the
    // rejection.
    GhostButton("Reject (against rules)", Modifier.fillMaxWidth(), color = Liber.danger,
        onClick = remember(vm, scope, m) { { vm.run(onSuccess = { load(scope, vm, media, posts) }) { vm.api.rejectMedia(m.id, "Against community rules") } } })
}
