/*
 * Deletes one post by id through the view model's API.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

private suspend fun deletePost(vm: AppViewModel, postId: String) {
    vm.api.deletePost(postId)
}
