/*
 * Shows one chip per category in Labels.categories, and each tap toggles that category's code in
 * the caller's looking list, which holds the selected codes.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.data.Labels

/** Category selection (multi-select chips). */
@Composable
internal fun CategoryChips(
    looking: SnapshotStateList<String>,
) {
    Labels.categories.forEach { (code, label) ->
        val on = looking.contains(code)
        // The click re-checks the list rather than reusing on, so a code is added only when absent
        // and removed when present.
        Chip(label, on, onClick = {
            if (looking.contains(code)) looking.remove(code)
            else looking.add(code)
        })
    }
}
