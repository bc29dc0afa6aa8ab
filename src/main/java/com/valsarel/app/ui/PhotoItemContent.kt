/*
 * Renders one entry of a photo review list by decoding the entry's bytes into a bitmap and showing
 * it full width at its own aspect ratio. The entry's button writes its index into the shared
 * editing state, which the caller reads to pick the photo to edit.
 */
package com.valsarel.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import com.valsarel.app.ui.theme.Liber

// One photo in the review list; its button starts editing that photo.
@Composable
internal fun LazyItemScope.PhotoItemContent(
    items: List<ByteArray>,
    index: Int,
    editing: MutableState<Int?>,
) {
    val bytes = items[index]
    // Keyed on the byte array, so recomposition reuses the decoded bitmap until a different array
    // sits at this index.
    val bitmap = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    Column {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "Photo ${index + 1}",
            modifier = Modifier.fillMaxWidth()
                .aspectRatio(bitmap.width.toFloat() / bitmap.height),
            contentScale = ContentScale.Fit,
        )
        // Kept per index, so recomposition hands the button the same lambda. For example, index 2
        // sets editing to 2.
        val onEdit = remember(index) { { editing.value = index } }
        TextButton(onClick = onEdit) {
            Text(
                text = "Edit photo",
                color = Liber.rose,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
