/*
 * Sends the profile form to the API and, for a couple, then invites the partner, resetting busy
 * afterwards. The form values are read from the caller's states when it runs. The invite only
 * happens after createProfile returns without throwing.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Validate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Exceptions from createProfile or invitePartner reach the caller after busy is reset, and a
 * failed profile call skips the invite.
 */
internal suspend fun submitProfile(
    vm: AppViewModel,
    couple: Boolean,
    looking: SnapshotStateList<String>,
    partner: PartnerForm,
    handle: MutableState<String>,
    bio: MutableState<String>,
    city: MutableState<String>,
    experience: MutableState<String>,
    visibility: MutableState<String>,
    allowSm: MutableState<Boolean>,
    suggested: MutableState<String>,
    partnerPhone: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Blank bio and city go as null, and the map is profileBody's fields plus autoHandle plus
        // the partner fields, where later keys replace earlier ones. autoHandle is true only for a
        // couple whose handle equals suggested, e.g. both are "ab".
        vm.api.createProfile(
            couple = couple,
            body = JsonObject(
                vm.api.profileBody(
                    handle = Validate.handle(handle.value),
                    bio = bio.value.takeIf { it.isNotBlank() },
                    city = city.value.takeIf { it.isNotBlank() },
                    lookingFor = looking.toList(),
                    experience = experience.value,
                    visibility = visibility.value,
                    allowSingleMale = allowSm.value,
                ) + ("autoHandle" to JsonPrimitive(
                    couple && handle.value == suggested.value
                )) + if (couple) partner.fields().mapValues { JsonPrimitive(it.value) } else emptyMap()
            ),
        )
        if (couple) {
            // When partnerContact yields null, no invite is sent.
            partnerPhone.value.partnerContact()?.let { contact ->
                // The invite result is not used.
                val result = vm.api.invitePartner(contact)
            }
        }
    } finally {
        // The finally block resets busy even when a call throws.
        busy.value = false
    }
}
