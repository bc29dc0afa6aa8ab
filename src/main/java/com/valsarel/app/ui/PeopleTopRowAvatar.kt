/*
 * Draws a size-60 avatar for a top-row person from their handle, kind and the image that img
 * resolves for their avatar URL.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel

internal class PeopleTopRowAvatar(
  private val person: TopPerson,
  private val vm: AppViewModel,
) {
  @Composable
  fun Content() {
    Avatar(person.handle, person.kind, 60, img(vm, person.avatarUrl))
  }
}
