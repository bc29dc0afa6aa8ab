/*
 * Lets the user mark rectangles on a bitmap by tapping, and draws them over it. Each rectangle is
 * a FloatArray in the shared boxes list holding x, y, width and height as fractions of the image.
 * Because of this, the tap handler and the overlay read the same values without needing pixel
 * sizes. sizeState gives the width fraction for new rectangles, and ratio both shapes the picture
 * area and scales their height. Taps only change boxes, and the overlay redraws from that list.
 */
package com.valsarel.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.valsarel.app.ui.theme.Liber

/** Conteúdo do seletor de retângulos sobre a foto. */
internal class AreaPickerContent(
    private val ratio: Float,
    private val bmp: Bitmap,
    private val sizeState: MutableState<Float>,
    private val boxes: SnapshotStateList<FloatArray>,
) {
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        // Height is width divided by ratio, so with the FillBounds image a fraction points to the
        // same spot in the bitmap and on screen.
        Box(
            Modifier.fillMaxWidth().aspectRatio(ratio),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                bmp.asImageBitmap(),
                null,
                Modifier.fillMaxSize()
                    .pointerInput(sizeState.value) { detectTapGestures { off ->
                        // Toque normalizado: remove o retângulo tocado ou cria um novo centrado no toque
                        val fx = off.x / size.width; val fy = off.y / size.height
                        // Edges count as inside, and when rectangles overlap the earliest added
                        // one containing the tap is removed.
                        val hit = boxes.indexOfFirst { fx in it[0]..(it[0] + it[2]) && fy in it[1]..(it[1] + it[3]) }
                        if (hit >= 0) boxes.removeAt(hit)
                        else {
                            // With ratio 0.75 and s 0.2, hgt is 0.15 of a height equal to
                            // width/0.75, which is 0.2 of the width, so the box is square on
                            // screen.
                            val s = sizeState.value; val hgt = (sizeState.value * ratio).coerceAtMost(1f)
                            // A tap at fx 0.05 with s 0.2 gives x -0.05, which is raised to 0 to
                            // keep the box inside.
                            boxes.add(floatArrayOf((fx - s / 2f).coerceIn(0f, 1f - s), (fy - hgt / 2f).coerceIn(0f, 1f - hgt), s, hgt))
                        }
                    } },
                contentScale = ContentScale.FillBounds,
            )
            val d = LocalDensity.current
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // These are pixel sizes of the image area, turned back into dp through density d.
                val cw = constraints.maxWidth; val ch = constraints.maxHeight
                boxes.forEach { b -> with(d) {
                    Box(Modifier.offset((b[0] * cw).toDp(), (b[1] * ch).toDp())
                        .size((b[2] * cw).toDp(), (b[3] * ch).toDp())
                        .background(Liber.rose.copy(0.35f)).border(2.dp, Liber.rose))
                } }
            }
        }
    }
}
