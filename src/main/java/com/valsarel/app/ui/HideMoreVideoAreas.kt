package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.device.PhoneBlur
import kotlinx.coroutines.CoroutineScope

class HideMoreVideoAreas(
    @JvmField val video: Uri,
    @JvmField val hidden: SnapshotStateList<FloatArray>,
    @JvmField val ctx: Context,
    @JvmField val vm: AppViewModel,
    @JvmField val prepared: PhoneBlur.PreparedVideo,
    @JvmField val videoSize: MutableState<Long>,
    @JvmField val phoneStep: MutableState<String?>,
    @JvmField val reviewVideo: MutableState<PhoneBlur.PreparedVideo?>,
    @JvmField val scope: CoroutineScope,
    @JvmField val busy: MutableState<Boolean>
) : (List<FloatArray>) -> Any? {

    override fun invoke(boxes: List<FloatArray>): Any? {
        return hideMoreVideoAreas(video, hidden, ctx, vm, prepared, videoSize, phoneStep, reviewVideo, scope, busy, boxes)
    }
}
