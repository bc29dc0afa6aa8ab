package com.valsarel.app.calls

import com.valsarel.app.data.MiniProfile

enum class CallPhase { INCOMING, OUTGOING, CONNECTING, CONNECTED, ENDED }

/**
 * What the call screen shows. The camera and the own-face blur start on, as capture and the face
 * filter do; [connectedAt] is set when media flows and [endedText] says why a call ended.
 */
data class CallUi(
    val callId: String,
    val conversationId: String?,
    val kind: String,
    val peer: MiniProfile?,
    val phase: CallPhase,
    val speaker: Boolean = false,
    val muted: Boolean = false,
    val cameraOn: Boolean = true,
    val faceBlur: Boolean = true,
    val connectedAt: Long? = null,
    val endedText: String? = null,
)
