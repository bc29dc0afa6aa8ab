/*
 * Serializable release description; every property has a default, so JSON missing a key still
 * decodes.
 */
package com.valsarel.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class AppVersion(
    val versionCode: Int = 0,
    val versionName: String = "",
    val notes: List<String> = emptyList(),
    val minVersionCode: Int = 0,
    val sizeBytes: Long = 0L,
    val url: String? = null,
)
