package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.device.PhoneBlur
import kotlinx.coroutines.CoroutineScope

/**
 * Ten captured values go first, then the list argument is passed last.
 */
class `FeedKt$$ExternalSyntheticLambda37`(
    @JvmField val `f$0`: Uri,
    @JvmField val `f$1`: SnapshotStateList<*>,
    @JvmField val `f$2`: Context,
    @JvmField val `f$3`: AppViewModel,
    @JvmField val `f$4`: PhoneBlur.PreparedVideo,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: CoroutineScope,
    @JvmField val `f$9`: MutableState<*>
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        // The argument is cast to List before forwarding. A null or non-list argument throws
        // before the target runs.
        return `$r8$lambda$8yF9ytuU6t4UGJCkvbusjpsIJ8A`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, o as List<*>)
    }
}
