/*
 * Adapts the group request sheet's list content to a function over LazyListScope. It keeps the
 * request list, group detail, deciding and showing states with the view model, scope and group id.
 * Each call passes them, with the list scope, to manageGroupRequestsSheetContent.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.GroupDetail
import com.valsarel.app.data.GroupRequestRow
import kotlinx.coroutines.CoroutineScope

class ManageGroupRequestsSheetContent(
    private val requests: SnapshotStateList<GroupRequestRow>,
    private val state: MutableState<GroupDetail>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val groupId: String,
    private val deciding: MutableState<String?>,
    private val showing: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        manageGroupRequestsSheetContent(requests, state, scope, vm, groupId, deciding, showing, listScope)
    }
}
