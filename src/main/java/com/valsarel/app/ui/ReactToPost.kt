/*
 * Packs a post's key, scope, view model, post and change callback so that reactToPost can later
 * run as a no-argument function.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem
import kotlinx.coroutines.CoroutineScope

class ReactToPost(
    @JvmField val key: String,
    @JvmField val scope: CoroutineScope,
    @JvmField val vm: AppViewModel,
    @JvmField val p: PostItem,
    @JvmField val onChange: (PostItem) -> Unit
) : () -> Any? {

    override fun invoke(): Any? {
        return reactToPost(key, scope, vm, p, onChange)
    }
}
