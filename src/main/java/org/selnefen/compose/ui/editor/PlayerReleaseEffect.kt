/*
 * A dispose result that releases a MediaPlayer and then clears the shared state holding it, so
 * readers of that state see no player.
 */
package org.selnefen.compose.ui.editor

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class PlayerReleaseEffect(
    private val scope: DisposableEffectScope,
    private val player: MediaPlayer,
    private val state: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Release errors are swallowed so the state is still cleared.
        runCatching { player.release() }
        state.value = null
    }
}
