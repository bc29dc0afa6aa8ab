/*
 * Saves the user's basics, then creates or updates the profile, adding partner fields for couples.
 * Errors propagate to the caller, while busy is always reset.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Labels

suspend fun onboardingSignupSubmit(
    me: com.valsarel.app.data.Me?,
    myAge0: String,
    locked: Boolean,
    vm: AppViewModel,
    myAgeCheck: Result<String>?,
    couple: Boolean,
    handle: String,
    myName: MutableState<String>,
    myGender: MutableState<String?>,
    myAge: MutableState<String>,
    partnerAgeCheck: Result<String>?,
    taken: MutableState<Boolean>,
    partnerName: MutableState<String>,
    city: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // Work out what changed so unchanged basics aren't sent again.
        val nameChanged = myName.value.trim() != me?.name
        // Age is compared with myAge0, the initial age, not with a value from me.
        val demoChanged = myGender.value != me?.gender || myAge.value != myAge0
        // With me null, nameChanged is true for any name, so an unlocked form sends the full
        // basics.
        if (locked || !(nameChanged || demoChanged)) {
            // Locked or nothing changed: persist a changed name alone.
            if (nameChanged) vm.api.setName(myName.value.trim())
        } else {
            // The !! and getOrThrow throw when gender is unset or the age check is null or failed;
            // finally still clears busy.
            vm.api.setBasics(myName.value.trim(), myGender.value!!,
                myAgeCheck!!.getOrThrow())
        }
        // A couple profile also carries the partner's name, gender and birth date.
        var partnerFields: Map<String, kotlinx.serialization.json.JsonElement> = emptyMap()
        if (couple) {
            // autoHandle is true only when the handle was not marked taken.
            val autoHandle = !taken.value
            partnerFields = buildMap {
                put("autoHandle", kotlinx.serialization.json.JsonPrimitive(autoHandle))
                put("partnerName", kotlinx.serialization.json.JsonPrimitive(partnerName.value.trim()))
                // Partner gender is the opposite of the user's: "MALE" gives "FEMALE", while
                // "FEMALE" or null gives "MALE".
                put("partnerGender",
                    kotlinx.serialization.json.JsonPrimitive(
                        if (myGender.value == "MALE") "FEMALE" else "MALE"))
                put("partnerBirthDate", kotlinx.serialization.json.JsonPrimitive(
                    partnerAgeCheck!!.getOrThrow()))
            }
        }
        // Always create/update the profile.
        val profileBody = vm.api.profileBody(
            handle = handle,
            bio = null,
            city = city.value.trim(),
            lookingFor = Labels.categories.keys.toList(),
            experience = "CURIOUS",
            visibility = "ALL_VERIFIED",
            allowSingleMale = false,
        ) + partnerFields
        vm.api.createProfile(couple, kotlinx.serialization.json.JsonObject(profileBody))
    } finally {
        busy.value = false
    }
}
