package com.valsarel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel

/**
 * Reads both picked photos and uploads them for age verification.
 * Clears [sending] in a `finally`, whether the upload succeeds or fails.
 */
suspend fun onboardingVerifyUpload(
    vm: AppViewModel,
    ctx: Context,
    selfie: Uri,
    idPhoto: Uri,
    sending: MutableState<Boolean>,
) {
    try {
        // Both photos are read before sending, so a failed read skips the upload. The error still
        // reaches the caller.
        val b1 = readBytes(ctx, selfie)
        val b2 = readBytes(ctx, idPhoto)
        vm.api.sendAgePhotos(b1, b2)
    } finally {
        sending.value = false
    }
}
