package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.MyProfile
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Sends the edited profile fields (the handle only when it changed, friends visibility only when it
 * differs from the stored profile), shows the outcome as a toast and returns the handle the profile has now.
 */
internal suspend fun saveProfile(
    vm: AppViewModel, handleChanged: Boolean, looking: SnapshotStateList<String>,
    profile: MyProfile, handle: MutableState<String>, bio: MutableState<String>,
    city: MutableState<String>, experience: MutableState<String>,
    visibility: MutableState<String>, allowSm: MutableState<Boolean>, friendsVis: MutableState<String>,
): String {
    val patch = buildJsonObject {
        // The handle goes trimmed and lowercased only when changed, otherwise null; other fields
        // always go.
        vm.api.profileBody(
            if (handleChanged) handle.value.trim().lowercase() else null,
            bio.value, city.value, looking.toList(), experience.value, visibility.value, allowSm.value,
        ).forEach { (k, v) -> put(k, v) }
        // Putting the key last means it replaces any friendsVisibility entry from profileBody.
        if (friendsVis.value != profile.friendsVisibility) put("friendsVisibility", JsonPrimitive(friendsVis.value))
    }
    val result = vm.api.updateProfile(patch)
    // When not applied, the result's message wins; with no message the partner text shows.
    vm.toast = if (result.applied) "Saved" else result.message ?: "Sent to your partner"
    return if (result.applied && handleChanged) handle.value.trim().lowercase() else profile.handle
}
