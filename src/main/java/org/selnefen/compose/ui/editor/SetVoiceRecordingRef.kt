package org.selnefen.compose.ui.editor

/**
 * Passes the recorded bytes and their MIME type through, in that order.
 */
internal class SetVoiceRecordingRef(private val viewModel: NoteEditorViewModel) : (ByteArray, String) -> Unit {
    override fun invoke(bytes: ByteArray, mimeType: String) = viewModel.setVoiceRecording(bytes, mimeType)
}
