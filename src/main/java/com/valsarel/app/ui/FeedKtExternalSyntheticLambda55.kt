package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem
import kotlinx.coroutines.CoroutineScope

class `FeedKt$$ExternalSyntheticLambda55`(
    @JvmField val `f$0`: String,
    @JvmField val `f$1`: CoroutineScope,
    @JvmField val `f$2`: AppViewModel,
    @JvmField val `f$3`: PostItem,
    @JvmField val `f$4`: Function1<*, *>
) : () -> Any? {

    override fun invoke(): Any? {
        // Five captured values are passed by position, and invoke takes no argument.
        return `$r8$lambda$4gLWzDiOyKKqlp8j_yC1TNBMKpQ`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`)
    }
}
