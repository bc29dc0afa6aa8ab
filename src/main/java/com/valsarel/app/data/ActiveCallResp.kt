/*
 * Wraps an optional ActiveCall; call defaults to null when the field is absent.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ActiveCallResp(val call: ActiveCall? = null)
