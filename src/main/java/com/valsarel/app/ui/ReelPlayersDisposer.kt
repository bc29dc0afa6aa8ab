/*
 * Disposal result that releases the given ReelPlayers when the effect ends, and does nothing for
 * null.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.DisposableEffectResult

// Возврат DisposableEffectResult использует существующий ReelPlayers.
class ReelPlayersDisposer(private val players: ReelPlayers?) :
    DisposableEffectResult {
    override fun dispose() {
        players?.release()
    }
}
