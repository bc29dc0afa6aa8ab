package com.valsarel.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.valsarel.app.data.MyProfile

/** In-memory caches that outlive a screen; the next account on the device starts from [clear]. */
class AppCaches {
    var myProfile by mutableStateOf<MyProfile?>(null)
    var reels = ReelsCache()
        private set
    var homeFeed = HomeFeedCache()
        private set

    fun clear() {
        myProfile = null
        reels = ReelsCache()
        homeFeed = HomeFeedCache()
    }
}
