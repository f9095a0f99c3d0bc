/*
 * Wraps one MediaRecorder that writes a voice take to a cache file and hands back its bytes. start
 * sets up and starts the recorder, and stores the recorder, file and format only once that
 * succeeds. stopAndReadBytes or cancel clear that state before releasing, so isRecording turns
 * false and a repeat call returns early. The temporary file is deleted on every exit path.
 */
package org.selnefen.compose.ui.editor

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

/** Records voice notes: Opus-in-OGG on API 29+, else AAC-in-MP4. */
class VoiceRecorder {
    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    private var opus = false

    val isRecording: Boolean get() = recorder != null
    /**
     * Reports the format of the last started take, because opus is not reset on stop.
     */
    val recordedMimeType: String get() = if (opus) "audio/ogg" else "audio/mp4"

    @Throws(IOException::class)
    fun start(context: Context) {
        // A second start while recording is ignored, so the current take keeps going.
        if (recorder != null) return
        val preferOpus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val dir = File(context.cacheDir, "voice_rec").apply { mkdirs() }
        val ext = if (preferOpus) "opus" else "m4a"
        val f = File(dir, "take_${System.currentTimeMillis()}.$ext")
        val mr = MediaRecorder()
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            if (preferOpus) {
                mr.setOutputFormat(MediaRecorder.OutputFormat.OGG)
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
                mr.setAudioEncodingBitRate(32_000)
                mr.setAudioChannels(1)
                mr.setAudioSamplingRate(48_000)
            } else {
                mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                mr.setAudioEncodingBitRate(96_000)
                mr.setAudioSamplingRate(44_100)
            }
            mr.setOutputFile(f.absolutePath)
            mr.prepare()
            mr.start()
        } catch (e: Exception) {
            mr.release()
            f.delete()
            throw e
        }
        recorder = mr
        outFile = f
        opus = preferOpus
    }

    /** Stops and returns bytes, or null if nothing recorded. Always releases this recorder. */
    fun stopAndReadBytes(): ByteArray? {
        val mr = recorder ?: return null
        recorder = null
        val f = outFile
        outFile = null
        var bytes: ByteArray? = null
        try {
            mr.stop()
            // An empty file gives null, the same as nothing recorded.
            bytes = f?.readBytes()?.takeIf { it.isNotEmpty() }
        } catch (e: RuntimeException) {
            // e.g. stop shortly after start — drop the file
        } finally {
            mr.release()
            f?.delete()
        }
        return bytes
    }

    fun cancel() {
        val mr = recorder ?: return
        recorder = null
        val f = outFile
        outFile = null
        // stop can throw when no audio was captured; release and delete still run.
        runCatching { mr.stop() }
        mr.release()
        f?.delete()
    }
}
