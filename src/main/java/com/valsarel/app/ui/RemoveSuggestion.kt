/*
 * Replaces the shared list with a copy that leaves out every entry whose id matches this
 * suggestion; a null list stays null.
 */
package com.valsarel.app.ui

internal class RemoveSuggestion(private val suggestions: androidx.compose.runtime.MutableState<List<com.valsarel.app.data.Suggestion>?>, private val suggestion: com.valsarel.app.data.Suggestion) : () -> Unit {
    override fun invoke() {
        suggestions.value = suggestions.value?.filter { it.id != suggestion.id }
    }
}
