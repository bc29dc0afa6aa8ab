package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds eighteen captured values and passes them, in declaration order, to one target function on
 * every call, because the target takes them by position.
 */
class `FeedKt$$ExternalSyntheticLambda34`(
    @JvmField val `f$0`: AppViewModel,
    @JvmField val `f$1`: SnapshotStateList<*>,
    @JvmField val `f$2`: SnapshotStateList<*>,
    @JvmField val `f$3`: MutableState<*>,
    @JvmField val `f$4`: MutableState<*>,
    @JvmField val `f$5`: MutableState<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>,
    @JvmField val `f$9`: MutableState<*>,
    @JvmField val `f$10`: SnapshotStateList<*>,
    @JvmField val `f$11`: SnapshotStateList<*>,
    @JvmField val `f$12`: Function1<*, *>,
    @JvmField val `f$13`: MutableState<*>,
    @JvmField val `f$14`: MutableState<*>,
    @JvmField val `f$15`: MutableState<*>,
    @JvmField val `f$16`: CoroutineScope,
    @JvmField val `f$17`: MutableState<*>
) : () -> Any? {

    override fun invoke(): Any? {
        // Swapping two fields of the same type compiles but hands the wrong state to the target.
        return `$r8$lambda$QtDkQBtw8vIPMFmeFhIbjFU472U`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`)
    }
}
