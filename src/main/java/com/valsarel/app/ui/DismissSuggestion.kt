/*
 * Suspends while the view model's api dismisses a suggestion, identified only by its id.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Suggestion

suspend fun dismissSuggestion(vm: AppViewModel, suggestion: Suggestion) {
    vm.api.dismissSuggestion(suggestion.id)
}
