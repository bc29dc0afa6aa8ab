package com.valsarel.app.ui

import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsarel.app.AppViewModel
import com.valsarel.app.CrashReporter
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.MiniProfile
import com.valsarel.app.data.PostExtras
import com.valsarel.app.device.PhoneBlur
import kotlinx.coroutines.launch

/** Create a reel — a single vertical video. */
@Composable
fun CreateReelScreen(model: AppViewModel, onBack: () -> Unit, onDone: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var title by remember { mutableStateOf("") }
    var subtitle by remember { mutableStateOf("") }
    var sizeBytes by remember { mutableStateOf(0L) }
    var caption by remember { mutableStateOf("") }
    var music by remember { mutableStateOf("") }
    var blurFaces by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var thumbnail by remember { mutableStateOf<ImageBitmap?>(null) }
    var phoneStep by remember { mutableStateOf<String?>(null) }
    var reviewReel by remember { mutableStateOf<PhoneBlur.PreparedVideo?>(null) }
    var location by remember { mutableStateOf("") }

    val tags = remember { mutableStateListOf<MiniProfile>() }

    // Blurs faces on the phone when asked, then uploads; a phone-blurred video goes to review first.
    fun doShare() {
        val u = pickedUri ?: return
        busy = true
        scope.launch {
            try {
                val prepared = if (blurFaces) {
                    val level = model.me?.pixelLevel ?: "LIGHT"
                    // The stored percentage becomes a fraction for the blur, for example 40
                    // becomes 0.4.
                    val reviewMatte = (model.me?.faceDarkness ?: 40) / 100f
                    PhoneBlur.video(context, u, sizeBytes, level, 90, faceDarkness = reviewMatte) { pct ->
                        phoneStep = "Pixelating faces on your phone… $pct%"
                    }
                } else {
                    // Without face blurring the video is wrapped as is with deviceBlurred false,
                    // so this path always continues straight to upload.
                    PhoneBlur.PreparedVideo(uriBody(context, u, sizeBytes), false, null)
                }
                // A phone-blurred result is not uploaded here. Storing it in reviewReel makes the
                // next composition show only the review screen, and the upload happens from
                // onSkip. The body is not cleaned up here because the review still needs it.
                if (prepared.deviceBlurred) {
                    reviewReel = prepared
                    return@launch
                }
                phoneStep = "Uploading…"
                val result = try {
                    model.api.createReel(caption, prepared.body, tags.map { it.id },
                        PostExtras(location = location, music = music, skipFaceBlur = !blurFaces, carousel = false))
                } finally {
                    // The temporary body is released whether the upload succeeds or throws; a
                    // thrown error then reaches the catches below.
                    prepared.cleanUp()
                }
                model.setToast(result.message ?: "Uploaded")
                onDone(result.postId)
            } catch (e: ApiException) { model.setToast(e.message) }
            catch (e: Exception) { model.setToast("Could not read the video") }
            finally { busy = false; phoneStep = null }
        }
    }

    // While a phone-blurred reel waits for review, only the review screen is shown.
    reviewReel?.let { prepared ->
        val uri = pickedUri
        com.valsarel.app.ui.components.FaceReviewOverlay(
            videoBody = prepared.body, size = sizeBytes, blurAll = false, blurLevel = "NONE",
            skipThisStep = false, showChange = false, headline = "Reel faces",
            context = context,
            preview = { RidableVideoPlayer(prepared.video, modifier = Modifier.fillMaxSize()) },
            onChangeVideo = {},
            onSkip = {
                scope.launch {
                    busy = true
                    try {
                        val result = try {
                            // The faces were already pixelated on the phone, so the server-side
                            // blur is not skipped.
                            model.api.createReel(caption, prepared.body, tags.map { it.id },
                                PostExtras(location = location, music = music, skipFaceBlur = false, carousel = false))
                        } finally {
                            prepared.cleanUp()
                        }
                        model.setToast(result.message ?: "Uploaded")
                        onDone(result.postId)
                    } catch (e: ApiException) { model.setToast(e.message) }
                    catch (e: Exception) { model.setToast("Could not upload") }
                    finally { busy = false; phoneStep = null }
                }
            },
            onCancel = {
                prepared.cleanUp()
                reviewReel = null
                tags.clear()
            },
            onTagUpload = { boxes ->
                if (uri != null) {
                    // This has no effect when no file was picked, because uri was captured as
                    // null.
                    scope.launch {
                        busy = true
                        try {
                            val level = model.me?.pixelLevel ?: "LIGHT"
                            val reviewMatte = (model.me?.faceDarkness ?: 40) / 100f
                            // Pixelation is redone from the original picked file using the boxes
                            // the user tagged.
                            val redone = PhoneBlur.video(context, uri, sizeBytes, level, 90, boxes, reviewMatte) { pct ->
                                phoneStep = "Pixelating faces on your phone… $pct%"
                            }
                            // The previous result is cleaned up only after the new one succeeds.
                            // If the redo fails, the old result stays under review.
                            prepared.cleanUp()
                            reviewReel = redone
                        } catch (e: ApiException) { model.setToast(e.message) }
                        catch (e: Exception) { model.setToast("Could not read the video") }
                        finally { busy = false; phoneStep = null }
                    }
                }
            },
            onSetCover = {},
        )
        // While reviewing, the form, picker and music dialog below are not composed.
        return
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        CrashReporter.picking(context, null)
        if (uri != null) {
            pickedUri = uri
            scope.launch {
                // Poster from a single frame of the clip, plus the file size.
                val frame = runCatching {
                    MediaMetadataRetriever().run {
                        setDataSource(context, uri)
                        // A negative time lets the retriever return any frame it considers
                        // representative.
                        val f = getFrameAtTime(-1)
                        release()
                        f
                    }
                }.getOrNull()
                thumbnail = frame?.asImageBitmap()
                val cur = runCatching { context.contentResolver.query(uri, null, null, null, null) }.getOrNull()
                // The size falls back to 0 if the query fails, returns no cursor, or has no SIZE
                // column. An empty cursor makes getLong throw, which also yields 0.
                sizeBytes = runCatching {
                    cur?.use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(android.provider.OpenableColumns.SIZE)) } ?: 0L
                }.getOrDefault(0L)
            }
        }
    }

    var musicPickerOpen by remember { mutableStateOf(false) }
    var musicQuery by remember { mutableStateOf("") }
    var musicTheme by remember { mutableStateOf<com.valsarel.app.data.MusicTheme?>(null) }

    BackTopBar("Create a reel", onBack)
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).imeOnlyWhenOpen().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Cover — a compact chip, no big picker box.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.PlayArrow, null, tint = Accent)
            Spacer(Modifier.width(8.dp))
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = LBText,
                modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("Change", color = LBText, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clip(CircleShape).background(Accent).lbTap {
                    picker.launch(androidx.activity.result.PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                }.padding(horizontal = 14.dp, vertical = 9.dp))
        }
        Text(subtitle, color = LBTextSec, fontSize = 12.sp)
        // Details
        SoftField(caption, { caption = it }, "Caption…", Modifier.fillMaxWidth(), singleLine = false, minLines = 3)
        SoftField(location, { location = it }, "Location  e.g. Vilnius, Lithuania", Modifier.fillMaxWidth())
        // Music — pick a track from a theme, or show the chosen one with a clear ✕.
        if (music.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp)).background(PillWhite).padding(horizontal = 14.dp)) {
                Icon(Icons.Outlined.MusicNote, null, tint = LBTextSec)
                Spacer(Modifier.width(10.dp))
                Text(music, fontSize = 15.sp, color = LBText, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Clearing the track brings back the search field in place of this row.
                Box(Modifier.lbTap { music = "" }) { Icon(Icons.Outlined.Close, "Remove", tint = LBTextSec) }
            }
        } else {
            SoftField(musicQuery, { musicQuery = it }, "🎵  Search a track (press Search)", Modifier.fillMaxWidth(),
                onSearch = { if (musicQuery.isNotBlank()) { musicTheme = null; musicPickerOpen = true } })
        }
        com.valsarel.app.device.LabeledToggle("Pixelate faces with transparency (recommended)", blurFaces) { blurFaces = it }
        // The Share button is replaced while work runs, so a second share cannot start during an
        // upload or a blur.
        if (busy) com.valsarel.app.ui.components.LBRowLoading()
        else {
            val uri = pickedUri
            // Sharing needs a picked video, and doShare also returns early without one.
            PrimaryLBButton("Share", enabled = uri != null, modifier = Modifier.fillMaxWidth()) {
                doShare()
            }
        }
        // Shows blur progress or the upload step; it is cleared when the work ends.
        if (phoneStep != null) Text(phoneStep!!, color = LBTextSec, fontSize = 13.sp)
    }

    // Music picker — search (by name) or browse a theme; one track, or ✕ to clear.
    if (musicPickerOpen) {
        com.valsarel.app.ui.components.MusicPickerDialog(
            theme = musicTheme,
            query = musicQuery,
            onThemePick = { musicTheme = it; musicPickerOpen = false },
            onBackToThemes = { musicTheme = null },
            onPick = { t -> music = t.display; musicPickerOpen = false },
            onDismiss = { musicPickerOpen = false },
        )
    }
}
