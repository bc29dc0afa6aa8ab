/*
 * Serializable entry pairing a key with two labels, labelEn and labelGu.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DesireItem(val key: String, val labelEn: String, val labelGu: String)
