/*
 * Wraps the active-now part of the chat list as a LazyListScope function object. It forwards its
 * stored view model, route callback and state holders, plus the receiving scope, to
 * chatActiveNowBody.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ActivePerson

class ChatActiveNowBody(
val expanded: MutableState<Boolean>, val model: AppViewModel, val onOpen: (Route) -> Unit, val showHistory: MutableState<Boolean>, val showFilter: MutableState<Boolean>, val sortMode: MutableState<DiscoverSort>, val query: MutableState<String>, val pendingMessage: MutableState<ActivePerson?>, val selectedTab: MutableState<Tab>, val lastSeen: MutableState<String?>, val showDialog: MutableState<ActivePerson?>, val draft: MutableState<String>
) : Function1<LazyListScope, Unit> {
/**
 * Function1<LazyListScope, Unit> is the same type as LazyListScope.() -> Unit, so an instance can
 * serve as a list content lambda.
 */
override fun invoke(lazyListScope: LazyListScope) {
    chatActiveNowBody(expanded, model, onOpen, showHistory, showFilter, sortMode, query, pendingMessage, selectedTab, lastSeen, showDialog, draft, lazyListScope)
}
}
