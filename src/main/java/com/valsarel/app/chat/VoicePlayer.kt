package com.valsarel.app.chat

import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.CompletableDeferred

/** Plays one voice note at a time; a new one stops the one before. */
object VoicePlayer {
    private var player: MediaPlayer? = null
    private var done: CompletableDeferred<Unit>? = null

    /** Plays [bytes] (a note as the chat sends it); returns when it ends, fails or is stopped. */
    suspend fun play(bytes: ByteArray) {
        stop()
        val file = File.createTempFile("play", ".m4a").apply { writeBytes(bytes) }
        val end = CompletableDeferred<Unit>()
        val p = MediaPlayer()
        player = p
        done = end
        try {
            p.setOnCompletionListener { end.complete(Unit) }
            p.setOnErrorListener { _, _, _ -> end.complete(Unit); true }
            p.setDataSource(file.path)
            p.prepare()
            p.start()
            end.await()
        } finally {
            if (player === p) stop()
            file.delete()
        }
    }

    fun stop() {
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        done?.complete(Unit)
        done = null
    }
}
