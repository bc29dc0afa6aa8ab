/*
 * The app's fixed colours, as Compose Color values in ARGB hex, plus one brush. bubbleMine reuses
 * rose.
 */
package com.valsarel.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The app's palette: a light theme with a rose accent. */
object Liber {
    val bg = Color(0xFFF0F2F5)
    val surface = Color(0xFFFFFFFF)
    val surfaceHigh = Color(0xFFE4E6EB)
    val line = Color(0xFFDADDE1)
    val text = Color(0xFF050505)
    val muted = Color(0xFF65676B)
    val rose = Color(0xFFD6336C)
    val roseDeep = Color(0xFFA61E4D)
    val wine = Color(0xFF7A1E3A)
    val danger = Color(0xFFE41E3F)
    val warn = Color(0xFFE8850C)
    val ok = Color(0xFF31A24C)
    val online = Color(0xFF31A24C)
    val badge = Color(0xFFE41E3F)
    val bubble = Color(0xFFE4E6EB)
    val bubbleMine = rose
    val onBubbleMine = Color.White
    /**
     * Given no start or end, the linear gradient spans the whole area it is drawn in.
     */
    val brandGradient = Brush.linearGradient(listOf(rose, wine))
}
