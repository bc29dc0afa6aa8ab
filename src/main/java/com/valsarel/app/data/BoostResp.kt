package com.valsarel.app.data

import kotlinx.serialization.Serializable

/** Reply of a boost: when it ends. Callers reload the premium status, so nothing is required. */
@Serializable
data class BoostResp(val boostUntil: String? = null)
