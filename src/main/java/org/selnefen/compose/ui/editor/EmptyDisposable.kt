/*
 * A DisposableEffectResult whose dispose does nothing, for effects that need no cleanup.
 */
package org.selnefen.compose.ui.editor

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
