/*
 * Serializable holder of two optional strings, text and at, each null when omitted.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupLast(val text: String? = null, val at: String? = null)
