/*
 * Keeps partner name, gender and age as Compose state, validating them on each read and exporting
 * entered values as a field map.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsarel.app.data.Validate

/** Partner identity fields. */
class PartnerForm(name: String = "", gender: String? = null) {
    var name by mutableStateOf(name)
    var gender by mutableStateOf<String?>(gender)
    var age by mutableStateOf("")

    val nameError: String? get() = Validate.name(name)

    /**
     * Blank age gives null, meaning not yet entered rather than failed.
     */
    val dobCheck: Result<String>?
        get() = if (age.isBlank()) null else Validate.birthFromAge(age)

    val complete: Boolean
        get() = nameError == null && gender != null && dobCheck?.isSuccess == true

    /**
     * Keys for an unset gender or a failed or missing birth date are left out.
     */
    fun fields(): Map<String, String> = buildMap {
        put("partnerName", name.trim())
        gender?.let { put("partnerGender", it) }
        dobCheck?.getOrNull()?.let { put("partnerBirthDate", it) }
    }
}
