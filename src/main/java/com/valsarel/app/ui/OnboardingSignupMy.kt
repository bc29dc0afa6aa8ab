/*
 * Returns a composable lambda that reads the user's own name and age state and hands them, with
 * setters writing back to that state, to signupFormPerson as self.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

fun onboardingSignupMy(
    myName: MutableState<String>, myAge: MutableState<String>,
    myAgeCheck: Result<String>?, couple: Boolean,
    locked: Boolean, myAge0: String,
): @Composable (String) -> Unit = { lockHint ->
    val name = myName.value
    val age = myAge.value
    signupFormPerson(
        couple, locked, myAge0, lockHint, name,
        { myName.value = it }, age, { myAge.value = it },
        myAgeCheck, isSelf = true,
    )
}
