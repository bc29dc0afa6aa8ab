/*
 * Draws the text button that accepts on the profile page. On click it clears respond, then hands
 * the view model, scope, handle, back action and the profile, posts, photos, reels and friends
 * holders to act with the action "accept".
 */
package com.valsarel.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.PhotoItem
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.PublicProfile
import kotlinx.coroutines.CoroutineScope

class ProfilePageAcceptButton(
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val handle: String,
    private val onBack: () -> Unit,
    private val respond: MutableState<Boolean>,
    private val profile: MutableState<PublicProfile?>,
    private val posts: SnapshotStateList<PostItem>,
    private val photos: MutableState<List<PhotoItem>>,
    private val reels: MutableState<List<PostItem>>,
    private val friends: MutableState<List<MiniProfile>?>
) {
    @Composable
    operator fun invoke() {
        // respond is set false in the same click, before act is called. The button
        // neither waits for nor checks the action's outcome.
        TextButton(
            onClick = {
                respond.value = false
                act(vm, profile, scope, handle, onBack, posts, photos, reels, friends, "accept")
            },
        ) { Text("Accept") }
    }
}
