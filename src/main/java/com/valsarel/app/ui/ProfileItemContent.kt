/*
 * Renders a profile header row for a lazy list: a cover strip with a circular avatar overlapping
 * its lower edge. On the viewer's own profile, taps write "cover" or "avatar" into the caller's
 * photoMenu state, and camera chips pass the same key to pick with uploadWhich. On another
 * profile, taps open the photo viewer with that single image.
 */
package com.valsarel.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PublicProfile
import com.valsarel.app.ui.theme.Liber

internal class ProfileItemContent(
    private val self: Boolean,
    private val profile: PublicProfile,
    private val open: (Route) -> Unit,
    private val photoMenu: MutableState<String?>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val vm: AppViewModel,
    private val uploadWhich: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The outer box is 250dp and the cover 200dp, so the avatar aligned to BottomStart hangs
        // 50dp below the cover's edge.
        Box(Modifier.fillMaxWidth().height(250.dp).background(Liber.surface)) {
            // ── Cover photo ─────────────────────────────
            Box(
                Modifier.fillMaxWidth().height(200.dp).background(Liber.surfaceHigh)
                    .clickable(enabled = self || profile.coverUrl != null) {
                        if (self) photoMenu.value = "cover"
                        else profile.coverUrl?.let { open(Route.PhotoViewer(listOf(it))) }
                    },
            ) {
                // Without a cover URL, only the surfaceHigh background shows.
                profile.coverUrl?.let { NetImage(img(vm, it), "Cover photo", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                if (self) CameraChip(Modifier.align(Alignment.BottomEnd).padding(10.dp)) {
                    pick(picker, uploadWhich, "cover")
                }
            }
            // Avatar overlapping the cover bottom-left.
            Box(Modifier.align(Alignment.BottomStart).padding(start = 16.dp)) {
                // Clipping before the 4dp padding leaves a surface-coloured ring around the
                // avatar.
                Box(
                    Modifier.clip(CircleShape).background(Liber.surface).padding(4.dp)
                        .clickable(enabled = self || profile.avatarUrl != null) {
                            // Uses the same enable rule as the cover, keyed on avatarUrl.
                            if (self) photoMenu.value = "avatar"
                            else profile.avatarUrl?.let { open(Route.PhotoViewer(listOf(it))) }
                        },
                ) { Avatar(profile.handle, profile.kind, 120, img(vm, profile.avatarUrl), profile.presence?.online ?: false) }
                // The chip is a sibling of the clipped circle, so it sits over the avatar's corner
                // without being clipped.
                if (self) CameraChip(Modifier.align(Alignment.BottomEnd)) { pick(picker, uploadWhich, "avatar") }
            }
        }
    }
}
