package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * A person with an optional name, gender and age.
 */
@Serializable
data class Person(
    val name: String? = null,
    val gender: String? = null,
    val age: Int? = null,
)
