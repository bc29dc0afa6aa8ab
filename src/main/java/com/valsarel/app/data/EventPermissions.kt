/*
 * Holds event settings as two audience strings defaulting to "ALL", a nullable whyNot text, a
 * category list starting empty, and boolean flags that all default to true except reviewNewEvents.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, any property missing from the decoded input takes the default shown
 * here, so partial payloads still decode.
 */
@Serializable
data class EventPermissions(
    val createWho: String = "ALL",
    val joinWho: String = "ALL",
    val reviewNewEvents: Boolean = false,
    val couples: Boolean = true,
    val singleMen: Boolean = true,
    val singleWomen: Boolean = true,
    val price: Boolean = true,
    val capacity: Boolean = true,
    val rules: Boolean = true,
    val venue: Boolean = true,
    val autoConfirm: Boolean = true,
    val groupLink: Boolean = true,
    val privateEvents: Boolean = true,
    val photos: Boolean = true,
    val online: Boolean = true,
    val canCreate: Boolean = true,
    val whyNot: String? = null,
    val canJoin: Boolean = true,
    val categories: List<EventCategoryItem> = emptyList()
)
