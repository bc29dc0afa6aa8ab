/*
 * Fetches a profile's reels, returning an empty list instead of null when the request throws.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PostItem
import com.valsarel.app.data.PublicProfile

internal suspend fun loadReels(model: AppViewModel, profile: PublicProfile): List<PostItem> =
    runCatching { model.api.reels(null, profile.id).items }.getOrElse { emptyList() }
