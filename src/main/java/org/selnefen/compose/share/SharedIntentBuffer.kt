package org.selnefen.compose.share

import org.selnefen.compose.ui.editor.SharedImage

/**
 * Tampon en mémoire pour propager le contenu reçu via Intent.ACTION_SEND / ACTION_SEND_MULTIPLE
 * jusqu'à ce qu'il soit consommé via [consume].
 */
object SharedIntentBuffer {

    /** Données capturées depuis un Intent SEND.
     * [text] correspond à EXTRA_TEXT (corps éditable).
     * [subject] correspond à EXTRA_SUBJECT.
     */
    data class Payload(
        val text: String?,
        val images: List<SharedImage>,
        val subject: String? = null,
    ) {
        /**
         * Whitespace-only text or subject counts as empty.
         */
        val isEmpty: Boolean get() = text.isNullOrBlank() && subject.isNullOrBlank() && images.isEmpty()
    }

    @Volatile
    private var pending: Payload? = null

    /** Pose (ou remplace) le contenu à exposer à la prochaine saisie. */
    fun put(payload: Payload) {
        // Last write wins: an earlier payload that was never consumed is dropped, not merged.
        pending = payload
    }

    /** Consomme et vide le tampon. Retourne null si vide. */
    fun consume(): Payload? {
        val current = pending
        pending = null
        return current
    }
}
