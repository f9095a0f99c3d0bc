package org.selnefen.compose.share

/**
 * Compose le texte à enregistrer dans une note quand l'utilisateur partage
 * du contenu vers selnefen depuis une autre app.
 *
 * Si le texte contient une URL, le sujet est placé en tête, séparé par une ligne vide :
 *
 *   compose(subject="Titre de la page",
 *           text   ="https://example.com/x")
 *   →  "Titre de la page\n\nhttps://example.com/x"
 */
object LinkedShareComposer {

    /** Regex permissive pour repérer n'importe quelle URL dans un texte. */
    private val URL_REGEX = Regex("""(?i)\b(?:https?://\S+|www\.[^\s]+)""")

    /**
     * @param subject Le contenu de `Intent.EXTRA_SUBJECT`.
     * @param text Le contenu de `Intent.EXTRA_TEXT`.
     * @return Le texte à enregistrer dans la note. Jamais `null` ; vide si les
     *   deux entrées sont vides — c'est aux appelants d'écarter ce cas.
     */
    fun compose(subject: String?, text: String?): String {
        val s = subject?.trim().orEmpty()
        val t = text?.trim().orEmpty()

        // Branch order matters. Empty inputs are handled first, and the subject is prepended only
        // when it is new and the text holds a URL.
        return when {
            s.isEmpty() -> t
            t.isEmpty() -> s
            // text commence déjà par subject : rien à ajouter.
            t.startsWith(s) -> t
            // Pas d'URL dans text : on garde text seul.
            !URL_REGEX.containsMatchIn(t) -> t
            else -> "$s\n\n$t"
        }
    }
}
