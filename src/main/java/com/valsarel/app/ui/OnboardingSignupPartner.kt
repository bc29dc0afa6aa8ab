/*
 * Returns a composable that reads the partner's name and age state and passes them, with
 * write-back setters and isSelf false, to signupFormPerson; myAge0 is still the user's own initial
 * age.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

fun onboardingSignupPartner(
    partnerName: MutableState<String>, partnerAge: MutableState<String>,
    partnerAgeCheck: Result<String>?, couple: Boolean,
    locked: Boolean, myAge0: String,
): @Composable (String) -> Unit = { lockHint ->
    val name = partnerName.value
    val age = partnerAge.value
    signupFormPerson(
        couple, locked, myAge0, lockHint, name,
        { partnerName.value = it }, age, { partnerAge.value = it },
        partnerAgeCheck, isSelf = false,
    )
}
