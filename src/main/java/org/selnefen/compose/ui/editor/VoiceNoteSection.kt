/*
 * Renders the voice note area of the editor as a state machine over one take: recording, loading
 * saved audio, playing a take, or idle. VoiceNoteSection picks the state from its own recording
 * flag and from the caller's pending or persisted attachment. It hands finished recordings back
 * through onTakeRecorded and delegates playback to VoicePlayerBar. The player bar stages the bytes
 * to a file, drives a MediaPlayer, and polls its position into the slider. saveVoiceTakeToDevice
 * exports the same bytes, and formatVoiceTime formats every time label.
 */
package org.selnefen.compose.ui.editor

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.selnefen.compose.data.security.SecurityManager
import org.selnefen.domain.model.NoteAttachment
import org.selnefen.domain.repository.NoteRepository

/**
 * Voice note section. Behaviour:
 *
 *  - **Idle, nothing recorded:** a single "tap to record" row.
 *  - **Recording:** elapsed timer with a red dot + stop and cancel buttons.
 *  - **Loading a saved take:** a progress row.
 *  - **Recorded / saved:** a control bar — play/pause, a draggable position
 *    slider with current/total time, download to Downloads, record again,
 *    and delete.
 *
 * The microphone permission is only requested on an explicit tap to record.
 */
@Composable
fun VoiceNoteSection(
    voicePending: PendingAttachment?,
    voicePendingBytes: ByteArray?,
    voicePersisted: NoteAttachment?,
    repository: NoteRepository?,
    hasMicPermission: () -> Boolean,
    onRequestPermission: () -> Unit,
    onTakeRecorded: (bytes: ByteArray, mimeType: String) -> Unit,
    onDeleteTake: () -> Unit,
    securityManager: SecurityManager?,
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    val recorder = remember { VoiceRecorder() }
    var isRecording by remember { mutableStateOf(false) }
    var elapsedMs by remember { mutableStateOf(0L) }

    DisposableEffect(Unit) {
        // If the section leaves composition mid-recording, the recorder is cancelled so it does
        // not keep capturing with no stop button left on screen.
        onDispose { if (recorder.isRecording) recorder.cancel() }
    }
    LaunchedEffect(isRecording) {
        if (!isRecording) return@LaunchedEffect
        // The start time is backdated by the current elapsedMs, so the timer continues from that
        // value. startRecording zeroes elapsedMs before setting the flag, so a fresh take starts
        // at 0:00.
        val start = SystemClock.elapsedRealtime() - elapsedMs
        while (isRecording) {
            elapsedMs = SystemClock.elapsedRealtime() - start
            // The timer updates about ten times a second, although formatVoiceTime only shows
            // whole seconds. The loop exits once isRecording turns false, because stop or cancel
            // both clear it.
            kotlinx.coroutines.delay(100)
        }
    }

    // Lazy load for a persisted voice take — keyed by the attachment id so it
    // reloads only when the take changes.
    val lazyPersistedBytes by produceState<ByteArray?>(null, voicePersisted?.id) {
        // The bytes stay null when there is no persisted take or no repository. The read runs on
        // the IO dispatcher so decoding or storage access does not block the main thread.
        value = if (voicePersisted != null && repository != null) {
            withContext(Dispatchers.IO) { loadPersistedVoiceBytes(repository, voicePersisted) }
        } else null
    }

    fun startRecording() {
        // Without permission this only triggers the request and returns; recording starts on a
        // later tap once hasMicPermission reports true.
        if (!hasMicPermission()) { onRequestPermission(); return }
        try {
            recorder.start(ctx)
            // elapsedMs is reset before isRecording flips, so the timer effect computes its start
            // from zero rather than from the previous take's length.
            elapsedMs = 0L
            isRecording = true
        } catch (_: Exception) {
            Toast.makeText(ctx, "Couldn't start recording", Toast.LENGTH_SHORT).show()
        }
    }

    // The active take — pending (new, within a session) or persisted.
    val hasTake = voicePending != null || voicePersisted != null
    // A pending take wins over a persisted one. Its bytes come from the caller, while persisted
    // bytes arrive asynchronously, which is what produces the loading state below.
    val takeBytes: ByteArray? = if (voicePending != null) voicePendingBytes else lazyPersistedBytes
    val takeName = voicePending?.displayName ?: voicePersisted?.displayName ?: "voice_note.opus"
    // The MIME type falls back the same way as the name: pending, then persisted, then a default.
    val takeMime = voicePending?.mimeType ?: voicePersisted?.mimeType ?: "audio/ogg"
    // Re-keys the player whenever the take changes.
    val takeKey = voicePending?.tempId ?: voicePersisted?.id ?: 0L

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // Branch order matters: recording is checked first, so "record again" from the player bar
        // switches to the recording row even though a take still exists.
        when {
            isRecording -> Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Filled.FiberManualRecord,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFFD32F2F)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    formatVoiceTime(elapsedMs),
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.weight(1f))
                // Stopping reads the whole recording into memory. Clearing isRecording ends the
                // timer loop whether or not any bytes came back.
                IconButton(onClick = {
                    val bytes = recorder.stopAndReadBytes()
                    isRecording = false
                    if (bytes == null) {
                        Toast.makeText(ctx, "Recording failed", Toast.LENGTH_SHORT).show()
                    } else {
                        // The MIME type is read from the recorder after stopping, so it matches
                        // the format actually written.
                        onTakeRecorded(bytes, recorder.recordedMimeType)
                    }
                }) {
                    Icon(
                        Icons.Filled.Stop,
                        contentDescription = "Stop & attach",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                // Cancel discards the capture without calling onTakeRecorded, so any existing take
                // is left as it was.
                IconButton(onClick = { recorder.cancel(); isRecording = false }) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "Cancel",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // Shown while a take exists but its bytes are not available yet, usually while the
            // persisted audio is still loading.
            hasTake && takeBytes == null -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                )
                Text(
                    "Loading audio…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // takeBytes is smart-cast to non-null here. The download lambda captures these same
            // bytes, name and type, so it exports exactly what the bar plays.
            hasTake && takeBytes != null -> VoicePlayerBar(
                bytes = takeBytes,
                mimeType = takeMime,
                sourceKey = takeKey,
                takeName = takeName,
                onDelete = onDeleteTake,
                onDownload = {
                    saveVoiceTakeToDevice(ctx, securityManager, takeName, takeMime, takeBytes)
                },
                onRecordAgain = { startRecording() }
            )

            else -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { startRecording() }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Mic,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                Text(
                    "Tap to record a voice note",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Playback + management bar for a recorded voice take. Stages the bytes to a
 * playable file path for [MediaPlayer], then shows play/pause, a draggable
 * position [Slider] with current/total time, download, record-again, and delete.
 */
@Composable
private fun VoicePlayerBar(
    bytes: ByteArray,
    mimeType: String,
    sourceKey: Long,
    takeName: String,
    onDelete: () -> Unit,
    onDownload: () -> Unit,
    onRecordAgain: () -> Unit
) {
    val ctx = LocalContext.current
    // Stage the take to a playable file off the main thread.
    val playPath by produceState<String?>(null, sourceKey, bytes) {
        value = withContext(Dispatchers.IO) {
            // The staged path is keyed on sourceKey and bytes, so a new take or new bytes restage
            // the file and, through playPath, rebuild the player.
            writeVoicePlayFile(ctx, mimeType, sourceKey, bytes)
        }
    }
    // All playback state is remembered per sourceKey, so switching takes resets play state,
    // position, duration and any drag instead of carrying them over.
    var player by remember(sourceKey) { mutableStateOf<MediaPlayer?>(null) }
    var prepared by remember(sourceKey) { mutableStateOf(false) }
    var isPlaying by remember(sourceKey) { mutableStateOf(false) }
    var positionMs by remember(sourceKey) { mutableStateOf(0L) }
    var durationMs by remember(sourceKey) { mutableStateOf(0L) }
    // Holds the slider value only while the user drags, and is null otherwise. This lets the
    // polled position and the finger position avoid overwriting each other.
    var dragMs by remember(sourceKey) { mutableStateOf<Float?>(null) }

    DisposableEffect(playPath) {
        val path = playPath
        // With no staged file yet there is no player. An empty onDispose is still returned because
        // a DisposableEffect must end with one.
        if (path == null) return@DisposableEffect onDispose { }
        val mp = MediaPlayer()
        player = mp
        mp.setOnPreparedListener {
            // durationMs stays 0 until preparation finishes, and the play button and slider stay
            // disabled until prepared is true.
            durationMs = it.duration.toLong()
            prepared = true
        }
        // Completion parks the position at the end, so the next play press rewinds to zero (see
        // the check in the click handler).
        mp.setOnCompletionListener { isPlaying = false; positionMs = durationMs }
        // Returning true marks the error as handled, which stops MediaPlayer from also calling the
        // completion listener.
        mp.setOnErrorListener { _, _, _ -> true }
        // A bad path or data source is swallowed. The player then never prepares, so the controls
        // stay disabled rather than crashing the editor.
        runCatching {
            mp.setDataSource(path)
            mp.prepareAsync()
        }
        // Runs when playPath changes or the bar leaves composition. Nulling player makes the click
        // and seek handlers ignore the released instance.
        onDispose {
            mp.release()
            player = null
        }
    }

    // Poll the playback position while playing to keep the slider in sync.
    LaunchedEffect(isPlaying, prepared) {
        // Polling runs only while playing and prepared. The effect restarts on either key change,
        // and the loop stops once pause or completion clears isPlaying.
        if (!isPlaying || !prepared) return@LaunchedEffect
        while (isPlaying) {
            player?.let { positionMs = it.currentPosition.toLong() }
            kotlinx.coroutines.delay(200)
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = {
                    val mp = player ?: return@IconButton
                    if (!prepared) return@IconButton
                    if (mp.isPlaying) {
                        // The pause branch trusts MediaPlayer's own isPlaying rather than the
                        // Compose flag, so the two are brought back in line here.
                        mp.pause()
                        isPlaying = false
                    } else {
                        // Example: after completion with durationMs 5000, positionMs is also 5000,
                        // so play seeks to 0 first. With durationMs 0 (unknown) no rewind happens.
                        if (positionMs >= durationMs && durationMs > 0) {
                            mp.seekTo(0)
                            positionMs = 0L
                        }
                        mp.start()
                        isPlaying = true
                    }
                },
                enabled = prepared
            ) {
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "Pause" else "Play",
                    tint = MaterialTheme.colorScheme.primary
                )
            }

            // Current position.
            Text(
                formatVoiceTime(dragMs?.toLong() ?: positionMs),
                style = MaterialTheme.typography.labelMedium
            )

            // Draggable position slider.
            val maxMs = durationMs.coerceAtLeast(1L).toFloat()
            // maxMs is forced to at least 1, so before duration is known the range is 0..1 rather
            // than an empty 0..0. The value is clamped into that range.
            Slider(
                value = (dragMs ?: positionMs.toFloat()).coerceIn(0f, maxMs),
                onValueChange = { dragMs = it },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                enabled = prepared,
                valueRange = 0f..maxMs,
                onValueChangeFinished = {
                    val target = dragMs
                    if (target != null) {
                        // Clearing the drag first hands the display back to positionMs. The seek
                        // then sets positionMs directly so the slider does not jump back before
                        // the next poll.
                        dragMs = null
                        // Slider floats are truncated to whole milliseconds; for example, 1234.9
                        // seeks to 1234.
                        val seek = target.toInt()
                        player?.let {
                            if (prepared) {
                                it.seekTo(seek)
                                positionMs = seek.toLong()
                            }
                        }
                    }
                }
            )

            // Total duration.
            Text(
                formatVoiceTime(durationMs),
                style = MaterialTheme.typography.labelMedium
            )

            // Download, record again and delete are plain callbacks; this bar does no saving,
            // recording or deleting itself.
            IconButton(onClick = onDownload) {
                Icon(
                    Icons.Filled.Download,
                    contentDescription = "Download to Downloads",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = onRecordAgain) {
                Icon(
                    Icons.Filled.FiberManualRecord,
                    contentDescription = "Record again",
                    tint = Color(0xFFD32F2F)
                )
            }
            IconButton(onClick = onDelete) {
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = "Delete voice note",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // The file name is shown on one line and ellipsized, so long names do not push the control
        // row.
        Text(
            takeName,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Save the recorded take to the device's Downloads folder via MediaStore
 * (API 29+), falling back to a Share chooser on older APIs or when that fails.
 */
private fun saveVoiceTakeToDevice(
    ctx: Context,
    securityManager: SecurityManager?,
    displayName: String,
    mimeType: String,
    bytes: ByteArray
) {
    // Characters not allowed in file names become underscores; for example, "a/b:c.opus" becomes
    // "a_b_c.opus". An empty name falls back to the default so the saved entry always has a name.
    val safeName = displayName.replace(Regex("[/\\\\:*?\"<>|]"), "_").ifEmpty { "voice_note.opus" }
    // MediaStore.Downloads and RELATIVE_PATH need API 29, so only those devices try a direct save.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val saved = runCatching {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, safeName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // A null insert URI counts as failure and drops through to the share fallback below.
            val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return@runCatching false
            // The result is true only when a stream opened and the bytes were written. A null
            // stream gives false, and a thrown exception becomes false through getOrDefault.
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null
        }.getOrDefault(false)
        // On success the function returns early, so the share chooser is only used on older APIs
        // or after a failed save.
        if (saved) {
            Toast.makeText(ctx, "Saved to Downloads", Toast.LENGTH_SHORT).show()
            return
        }
    }
    // Below API 29 (or save failed) — hand off to a Share chooser via FileProvider.
    runCatching {
        // The copy lives in a cache subfolder. getUriForFile throws unless a provider with this
        // authority covers that folder, and that throw ends in the failure toast below.
        val outbox = File(ctx.cacheDir, "open_outbox").apply { mkdirs() }
        // The millisecond prefix keeps repeated exports of the same take from overwriting each
        // other in the outbox.
        val tmp = File(outbox, "dl_${System.currentTimeMillis()}_$safeName").apply { writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", tmp)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets whichever app the user picks open the content URI without
            // storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(send, "Save recording"))
        // Only a chooser that started counts as an in-app trip; a failed start leaves no flag.
        securityManager?.beginExternalActivity()
    }.onFailure {
        // Any failure in the fallback, from writing the file to launching the chooser, ends here
        // with a toast instead of an exception.
        Toast.makeText(ctx, "Couldn't save recording", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Format a millisecond count as `m:ss`, or `h:mm:ss` when it crosses an hour.
 */
fun formatVoiceTime(ms: Long): String {
    // Integer division drops partial seconds. For example, 65999 ms gives 65 s, which is "1:05".
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // Example: 3725000 ms is 3725 s, giving h=1, m=2, s=5 and the text "1:02:05". Below an hour
    // the minutes are not zero-padded.
    return if (h > 0) {
        // Locale.US keeps the digits and separators the same whatever the device locale is.
        String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    } else {
        String.format(Locale.US, "%d:%02d", m, s)
    }
}
