package com.valsarel.app.ui

import com.valsarel.app.data.CoupleCheckJoin
import com.valsarel.app.live.LivePublisher

// Publish to the joined session's WHIP endpoint with its ICE servers.
internal suspend fun startLive(publisher: LivePublisher, join: CoupleCheckJoin) {
    // Suspends until goLive returns; any failure propagates to the caller.
    publisher.goLive(join.whipUrl, join.iceServers)
}
