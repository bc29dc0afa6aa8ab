/*
 * Wraps the screen's state in a function object, so a caller that only has a list of boxes can
 * trigger applyHiddenAreas. The state is captured once, when the object is built.
 */
package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.device.PhoneBlur
import kotlinx.coroutines.CoroutineScope

/** Passes a list of boxes, together with the screen's state, on to applyHiddenAreas. */
class ApplyHiddenAreasAction(
    private val uri: Uri,
    private val scope: CoroutineScope,
    private val list: SnapshotStateList<FloatArray>,
    private val context: Context,
    private val model: AppViewModel,
    private val video: PhoneBlur.PreparedVideo,
    private val size: MutableState<Long>,
    private val phoneStep: MutableState<String?>,
    private val reviewReel: MutableState<PhoneBlur.PreparedVideo?>,
) : (List<FloatArray>) -> Unit {
    /**
     * Each call passes the same captured state along with the new boxes. Repeated calls therefore
     * all work on the same list and uri.
     */
    override fun invoke(boxes: List<FloatArray>) {
        applyHiddenAreas(uri, scope, list, context, model, video, size, phoneStep, reviewReel, boxes)
    }
}
