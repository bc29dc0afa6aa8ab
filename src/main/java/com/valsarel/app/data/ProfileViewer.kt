/*
 * Serializable pair of a view time and a MiniProfile; both fields have no defaults, so both must
 * be present to decode.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileViewer(val viewedAt: String, val profile: MiniProfile)
