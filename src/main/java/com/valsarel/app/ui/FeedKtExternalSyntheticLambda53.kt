package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel

class `FeedKt$$ExternalSyntheticLambda53`(
    @JvmField val `f$0`: SnapshotStateList<*>,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: HomeFeedCache,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: AppViewModel,
    @JvmField val `f$5`: Function1<*, *>,
    @JvmField val `f$6`: List<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: MutableState<*>
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        // The argument is cast to LazyListScope and passed last, after the nine captured values. A
        // null or other type throws before forwarding.
        return `$r8$lambda$gyPlJ9fx8aNjHcrzRRFi5ij3oQA`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, o as LazyListScope)
    }
}
