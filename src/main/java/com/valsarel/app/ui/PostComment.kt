/*
 * Suspending helper that forwards postId and t to vm.api.comment.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

internal suspend fun postComment(vm: AppViewModel, postId: String, t: String) {
    vm.api.comment(postId, t)
}
