/*
 * Suspends while the view model's API deletes the note; takes no text.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

internal suspend fun deleteNote(vm: AppViewModel) { vm.api.deleteNote() }
