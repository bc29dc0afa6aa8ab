/*
 * Deletes a reel by id, and API exceptions propagate to the caller.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem

// Удаляет рилс через API.
internal suspend fun deleteReel(vm: AppViewModel, r: PostItem) {
    vm.api.deletePost(r.id)
}
