/*
 * Asks the API to blur a post's faces later, by post id.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem

internal suspend fun blurFaces(vm: AppViewModel, p: PostItem) {
    vm.api.blurFacesLater(p.id)
}
