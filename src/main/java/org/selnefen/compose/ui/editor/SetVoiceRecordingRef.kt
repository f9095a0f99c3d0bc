package org.selnefen.compose.ui.editor

/**
 * Passes the recorded bytes and file extension through as a pair, in that order.
 */
internal class SetVoiceRecordingRef(private val viewModel: NoteEditorViewModel) : (ByteArray, String) -> Unit {
    override fun invoke(bytes: ByteArray, ext: String) = viewModel.setVoiceRecording(bytes, ext)
}
