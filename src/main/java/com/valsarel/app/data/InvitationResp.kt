/*
 * Wraps an optional invitation; a missing key decodes as null.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InvitationResp(val invitation: Invitation? = null)
