package com.valsarel.app.calls

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** An [SdpObserver] that ignores every callback; override the ones that matter. */
open class SdpAdapter : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) {}
    override fun onSetFailure(error: String) {}
}
