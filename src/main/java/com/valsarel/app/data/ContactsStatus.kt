/*
 * Serializable holder for a hidden-contacts count, which decodes to zero when absent.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ContactsStatus(
    val hiddenContacts: Int = 0,
)
