/*
 * Removes a photo as an extension on EventDetail, sending the receiver's id and the image id
 * inside vm.run and passing the result to onChange.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail
import com.valsarel.app.data.EventImageItem

internal fun EventDetail.removeEventPhoto(vm: AppViewModel, p: EventImageItem, onChange: (EventDetail) -> Unit) {
    vm.run {
        onChange(vm.api.removeEventPhoto(id, p.id))
    }
}
