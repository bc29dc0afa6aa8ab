/*
 * Serializable viewer count, where a missing `viewers` field decodes as 0.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable data class LiveCount(val viewers: Int = 0)
