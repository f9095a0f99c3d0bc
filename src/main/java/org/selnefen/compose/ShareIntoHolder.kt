package org.selnefen.compose

import org.selnefen.compose.ui.editor.SharedImage

/**
 * Transient holder for shared content: [text]/[subject] carry shared text,
 * [images] carries shared images.
 */
internal class ShareIntoHolder {
    var subject: String? = null
    var text: String? = null
    /**
     * Defaults to an empty list rather than null, so readers need no null check.
     */
    var images: List<SharedImage> = emptyList()
}
