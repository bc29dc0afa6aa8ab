/*
 * Suspends while the view model's api sends a request for a suggestion's id, passing null as its
 * second argument.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Suggestion

suspend fun sendSuggestionRequest(vm: AppViewModel, suggestion: Suggestion) {
    vm.api.sendRequest(suggestion.id, null)
}
