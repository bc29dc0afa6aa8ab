package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem

class DeletePostAction(private val vm: AppViewModel, private val post: PostItem) {
    /**
     * Removing the post from the shown list is left to the caller.
     */
    suspend fun run() = vm.api.deletePost(post.id)
}
