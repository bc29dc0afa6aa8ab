package com.valsarel.app.data

import okhttp3.MultipartBody

/**
 * Extra optional fields (location / music / how they're feeling) a user can
 * add to a post on top of the photo, sent along as multipart form parts.
 */
data class PostExtras(
    val location: String = "",
    val music: String = "",
    val feeling: String = "",
    // The user opted out of blurring; sent together with an explicit consent flag.
    val noBlur: Boolean = false,
    // The uploaded image was already blurred on this device. Ignored when noBlur is set.
    val deviceBlurred: Boolean = false,
    // An on-device face-blur review was completed; only sent for device-blurred uploads.
    val reviewed: Boolean = false,
    // Optional video link.
    val videoLink: String = ""
) {
    /**
     * Adds only parts that carry something: a flag is sent as "true" or left out, never "false",
     * and blank text is skipped while other text is trimmed.
     */
    fun addTo(b: MultipartBody.Builder) {
        // noBlur overrides both blur flags, and reviewed is sent only alongside deviceBlurred.
        if (deviceBlurred && reviewed && !noBlur) b.addFormDataPart("reviewed", "true")
        if (deviceBlurred && !noBlur) b.addFormDataPart("deviceBlurred", "true")
        if (noBlur) {
            b.addFormDataPart("noBlur", "true")
            b.addFormDataPart("noBlurConsent", "true")
        }
        if (location.isNotBlank()) b.addFormDataPart("location", location.trim())
        if (music.isNotBlank()) b.addFormDataPart("music", music.trim())
        if (feeling.isNotBlank()) b.addFormDataPart("feeling", feeling.trim())
        if (videoLink.isNotBlank()) b.addFormDataPart("videoLink", videoLink.trim())
    }
}
