package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.PostItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun reelOverlay1Vis(open: MutableState<Boolean>): Boolean = open.value

private fun reelOverlay1SetVis(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

// Closes the confirm dialog, deletes the reel and reports back once it is gone.
private fun reelOverlay2DeleteAction(
    model: AppViewModel,
    confirmDelete: MutableState<Boolean>,
    onDeleted: () -> Unit,
    current: PostItem
) {
    // The dialog is closed before the delete starts, so it stays closed whether the delete
    // succeeds or fails.
    reelOverlay1SetVis(confirmDelete, false)
    // onDeleted and the toast run only on success. A failed delete leaves the caller's state
    // unchanged.
    model.run(onSuccess = {
        onDeleted()
        model.setToast("Reel deleted")
    }) {
        model.deletePost(current.id)
    }
}

private fun reelOverlay3Like(
    scope: CoroutineScope,
    liked: Boolean,
    model: AppViewModel,
    item: PostItem,
    onUpdated: (PostItem) -> Unit
) {
    // The caller only sees the item returned by toggleLike, so nothing updates until that call
    // finishes.
    scope.launch {
        onUpdated(model.toggleLike(item, liked))
    }
}

private fun reelOverlay3Comments(function: (Route) -> Unit, item: PostItem) {
    function(Route.Comments(item.id))
}

private fun reelOverlay3Share(function: (Route) -> Unit, item: PostItem) {
    function(Route.ShareTo(item.id))
}

private fun reelOverlay3PubOnly(function: (Route) -> Unit, target: MiniProfile) {
    function(Route.Profile(target.handle))
}

// Round button on the reel's side rail: shows the emoji if given, otherwise the icon, with the label below.
@Composable
private fun SideAction(
    emoji: String?,
    icon: ImageVector,
    label: String,
    tint: Color,
    onClick: () -> Unit
) {
    // Clicks on the whole column count, so tapping the label works as well as tapping the circle.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 35% black backing keeps the glyph readable over whatever lies behind it.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.35f)),
            contentAlignment = Alignment.Center
        ) {
            // A non-null emoji replaces the icon, and tint then has no effect. The label is the
            // icon's content description.
            if (emoji != null) {
                Text(emoji, fontSize = 22.sp)
            } else {
                Icon(icon, contentDescription = label, modifier = Modifier.size(26.dp), tint = tint)
            }
        }
        Text(
            label,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
