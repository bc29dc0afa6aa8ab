/*
 * A serializable per-profile result row, where why is null unless given.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteResultRow(val profileId: String, val ok: Boolean, val why: String? = null)
