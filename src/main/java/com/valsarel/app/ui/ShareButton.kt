/*
 * Renders the confirm button of the no-blur reminder. A tap hides the reminder and hands all the
 * screen's state to doShare, so the share goes ahead with blurFaces left as it is. Caption,
 * location and music are passed as state holders, not as values.
 */
package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.device.PhoneBlur
import kotlinx.coroutines.CoroutineScope

/** Confirm button of the no-blur reminder: closes the reminder and starts the share. */
@Composable
fun ShareButton(
    scope: CoroutineScope,
    ctx: Context,
    vm: AppViewModel,
    onUploaded: (String) -> Unit,
    confirmNoBlur: MutableState<Boolean>,
    picked: MutableState<Uri?>,
    busy: MutableState<Boolean>,
    tags: SnapshotStateList<MiniProfile>,
    blurFaces: MutableState<Boolean>,
    size: MutableState<Long>,
    phoneStep: MutableState<String?>,
    reviewReel: MutableState<PhoneBlur.PreparedVideo?>,
    caption: MutableState<String>,
    location: MutableState<String>,
    music: MutableState<String>,
) {
    // The reminder flag is set to false before doShare is called in the same click handler.
    TextButton(
        onClick = { confirmNoBlur.value = false; doShare(scope, picked, busy, ctx, vm, tags, onUploaded, blurFaces, size, phoneStep, reviewReel, caption, location, music) },
        content = { Text("Share anyway") }
    )
}
