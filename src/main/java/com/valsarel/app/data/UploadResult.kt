/*
 * Serializable record of an optional message, media id and story id; any missing field decodes to
 * null.
 */
package com.valsarel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UploadResult(
    val message: String? = null,
    val mediaId: String? = null,
    val storyId: String? = null
)
