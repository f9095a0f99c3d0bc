/*
 * A dispose result that cancels a VoiceRecorder, stopping any take and deleting its temporary
 * file.
 */
package org.selnefen.compose.ui.editor

import androidx.compose.runtime.DisposableEffectResult

private class RecorderDisposeEffect(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
    }
}
