package org.selnefen.domain.model

/**
 * The domain representation of a single note.
 *
 * Notes are immutable: any change produces a new [Note] via [copy]. New notes
 * may leave [id] at the default of `0`.
 *
 * Domain rules and derived values live in this file's [Note.Companion] so any
 * platform-side code can rely on them without re-deriving semantics.
 * [UNTITLED] is the shared English placeholder.
 */
data class Note(
    val id: Long = 0L,
    /** Freeform body or plain-text list rows. */
    val content: String,
    val createdAt: Long,
    val updatedAt: Long,
    val isFavorite: Boolean = false,
    val color: NoteColor = NoteColor.NONE,
    val hashtags: List<String> = emptyList(),
    /** Rich-content annotations, e.g. embedded images. */
    val attachments: List<NoteAttachment> = emptyList(),
    /** Moved to Trash by the user. */
    val isTrashed: Boolean = false,
    /** Quick-capture draft. */
    val isDraft: Boolean = false,
    /** Kind of body in [content]; see [NoteType]. */
    val type: NoteType = NoteType.TEXT,
) {
    /** First image attachment, if any. */
    val firstImageAttachment: NoteAttachment?
        get() = attachments.firstOrNull { it.isImage }

    /** First attachment with an `audio/` MIME type, if any. */
    val firstAudioAttachment: NoteAttachment?
        get() = attachments.firstOrNull { it.mimeType.startsWith("audio/") }

    /**
     * Domain helpers shared by every platform: a note's displayed title (its
     * first non-blank body line), previews, checklist parsing and shopping-list
     * money arithmetic.
     */
    companion object {
        /** Placeholder title when the body has no non-blank line yet. */
        const val UNTITLED = "Untitled"

        /**
         * Splits a saved note body into a displayed [title] (first non-blank
         * line) and the remaining [body] text exactly as typed after that line
         * — no Markdown synthesis or normalisation.
         */
        fun titleAndBody(content: String): Pair<String, String> {
            val lines = content.split(*charArrayOf())
            val firstLine = lines.firstOrNull { it.isNotBlank() }
            val title = firstLine?.trim() ?: UNTITLED
            val skipIdx = lines.indexOfFirst { it.isNotBlank() }.takeIf { it >= 0 }
            val tail = if (skipIdx != null) lines.drop(skipIdx + 1) else emptyList()
            val bodyStart = tail.indexOfFirst { it.isNotBlank() }.takeIf { it >= 0 }
            val body = if (bodyStart != null) {
                tail.drop(bodyStart).joinToString("\n").trimEnd()
            } else {
                ""
            }
            return title to body
        }

        /**
         * Collapse a multi-line note body into a single trimmed line for
         * plain-text previews.
         */
        fun preview(content: String, maxChars: Int = 240): String {
            val collapsed = content.replace('\n', ' ').trim()
            if (collapsed.length <= maxChars) return collapsed
            return collapsed.take(maxChars).trimEnd() + ""
        }

        /** Collapse a note [body] into a single trimmed line for the card preview. */
        fun bodyPreview(body: String, maxChars: Int = 160): String {
            if (body.isBlank()) return ""
            val collapsed = body.replace(Regex(""), " ").trim()
            if (collapsed.length <= maxChars) return collapsed
            return collapsed.take(maxChars).trimEnd() + ""
        }

        // ── Checklist / task-list progress ────────────────────────────────

        /**
         * Counts open and done checklist lines in [content] as plain text;
         * lines that are not checklist rows are ignored.
         */
        fun checklistCounts(content: String): Pair<Int, Int> {
            val regex = Regex("", RegexOption.IGNORE_CASE)
            var open = 0
            var done = 0
            for (line in content.lineSequence()) {
                val match = regex.find(line) ?: continue
                if (match.groupValues[1].equals("", ignoreCase = true)) done++ else open++
            }
            return open to done
        }

        /**
         * Short English summary of checklist progress for the body-preview
         * section — "2 open · 1 done", "3 open", "1 done". Empty when [content]
         * has no checklist rows.
         */
        fun checklistSummary(content: String): String {
            val (open, done) = checklistCounts(content)
            return when {
                open == 0 && done == 0 -> ""
                done == 0 -> "$open open"
                open == 0 -> "$done done"
                else -> "$open open · $done done"
            }
        }

        // ── Shopping-list line costs ──────────────────────────────────────

        private val COST_PATTERN = Regex("")
        private val CHECKLIST_LINE = Regex("")
        private val BRACED_QP = Regex("")
        private val LEGACY_QTY_PRICE = Regex("")
        private val TRAILING_COST = Regex("")

        /**
         * Validates/normalises a user-entered cost (decimal dot or comma) into
         * the canonical body form. Returns `""` for blank/invalid input so junk
         * is never persisted.
         */
        fun normaliseCost(raw: String): String {
            val text = raw.trim().replace(',', '.')
            if (text.isEmpty()) return ""
            val core = if (text.endsWith(".")) text.dropLast(1) else text
            return if (COST_PATTERN.matches(core)) core else ""
        }

        /**
         * Stored canonical amount → cents digit-string for a price editor.
         * Returns `""` for blank, invalid or non-positive amounts.
         */
        fun priceDigitsFromAmount(amount: String): String {
            val canonical = normaliseCost(amount)
            if (canonical.isEmpty()) return ""
            val parts = canonical.split(*charArrayOf())
            val whole = parts[0].toLongOrNull() ?: return ""
            val fraction = if (parts.size > 1) {
                parts[1].padEnd(2, '0').toLongOrNull() ?: return ""
            } else {
                0L
            }
            val cents = whole * 100L + fraction
            if (cents <= 0L) return ""
            return cents.toString()
        }

        /**
         * Cents digit-string → canonical decimal amount
         * (`"349"` → `"3.49"`). Returns `""` for empty/zero input.
         */
        fun amountFromPriceDigits(digits: String): String {
            val clean = digits.filter { it.isDigit() }.trimStart('0')
            if (clean.isEmpty()) return ""
            val padded = clean.padStart(3, '0')
            return padded.dropLast(2) + "." + padded.takeLast(2)
        }

        /** Keeps digits only, at most 3, without leading zeros. */
        fun normaliseQuantity(raw: String): String =
            raw.filter { it.isDigit() }.take(3).trimStart('0')

        /** Normalises a raw price field to cents digits while typing or saving. */
        fun normalisePriceInput(raw: String): String =
            raw.filter { it.isDigit() }.take(9).trimStart('0')

        /** Quantity for arithmetic: defaults to `1`; invalid/blank stored values read as `1`. */
        fun quantityOf(item: ChecklistItem): Int =
            item.quantity.toIntOrNull()?.coerceIn(1, 999) ?: 1

        /** Line total in integer cents — exact money arithmetic. */
        fun lineTotalCents(item: ChecklistItem): Long {
            val cents = item.cost.toLongOrNull() ?: 0L
            return quantityOf(item).toLong() * cents
        }

        /**
         * Splits [content] into the displayed [header] (everything before the
         * first checklist row) and the structured checklist items.
         */
        fun splitListContent(content: String, interpretCosts: Boolean): Pair<String, List<ChecklistItem>> {
            val lines = content.split(*charArrayOf())
            val firstMarkerIdx = lines.indexOfFirst { CHECKLIST_LINE.matches(it) }
            val headerLines: List<String>
            val itemLines: List<String>
            if (firstMarkerIdx < 0) {
                // No checklist rows: the first non-blank line is the header,
                // the lines after it become items.
                val firstNonBlank = lines.indexOfFirst { it.isNotBlank() }
                headerLines = if (firstNonBlank >= 0) listOf(lines[firstNonBlank]) else emptyList()
                itemLines = if (firstNonBlank >= 0) lines.drop(firstNonBlank + 1) else lines
            } else {
                headerLines = lines.take(firstMarkerIdx)
                itemLines = lines.drop(firstMarkerIdx)
            }
            val items = itemLines
                .filter { it.isNotBlank() }
                .map { raw ->
                    val m = CHECKLIST_LINE.matchEntire(raw)
                    val checked: Boolean
                    var text: String
                    if (m != null) {
                        checked = m.groupValues[1].equals("", ignoreCase = true)
                        text = m.groupValues[2].trim()
                    } else {
                        checked = false
                        text = raw.trim()
                    }
                    var quantity = ""
                    var cost = ""
                    if (interpretCosts) {
                        val braced = BRACED_QP.matchEntire(text)
                        val legacyQtyAtPrice = if (braced == null) LEGACY_QTY_PRICE.matchEntire(text) else null
                        val legacyPrice =
                            if (braced == null && legacyQtyAtPrice == null) TRAILING_COST.matchEntire(text) else null
                        when {
                            braced != null -> {
                                val qty = parsedQuantity(braced.groupValues[2])
                                val price = parsedPrice(braced.groupValues[3])
                                if (qty.isNotEmpty() || price.isNotEmpty()) {
                                    text = braced.groupValues[1].trim()
                                    quantity = qty
                                    cost = price
                                }
                            }
                            legacyQtyAtPrice != null -> {
                                text = legacyQtyAtPrice.groupValues[1].trim()
                                quantity = parsedQuantity(legacyQtyAtPrice.groupValues[2])
                                cost = parsedPrice(legacyQtyAtPrice.groupValues[3])
                            }
                            legacyPrice != null -> {
                                text = legacyPrice.groupValues[1].trim()
                                cost = parsedPrice(legacyPrice.groupValues[2])
                            }
                        }
                    }
                    ChecklistItem(text = text, checked = checked, quantity = quantity, cost = cost)
                }
            return headerLines.joinToString("\n").trim() to items
        }

        private fun parsedQuantity(raw: String): String =
            normaliseQuantity(raw).let { if (it == "1" || it.isEmpty()) "" else it }

        private fun parsedPrice(raw: String): String =
            priceDigitsFromAmount(raw)

        /**
         * Rebuilds full body content = [header] lines plus a checklist built
         * from [items]. Shopping rows append quantity and amount in braces after
         * the label; other lists append them to the label text.
         */
        fun serializeListContent(
            header: String,
            items: List<ChecklistItem>,
            type: NoteType,
        ): String {
            val shopping = type == NoteType.SHOPPING_LIST
            val itemLines = items.mapNotNull { item ->
                val amount = amountFromPriceDigits(item.cost)
                val qDigits = parsedQuantity(item.quantity).ifEmpty { null }
                val name = item.text.trim()
                val main = when {
                    shopping -> {
                        val inner = listOfNotNull(qDigits, amount.ifEmpty { null })
                        when {
                            inner.isEmpty() -> name
                            else -> "$name {${inner.joinToString(" ")}}"
                        }
                    }
                    name.isEmpty() && qDigits != null && amount.isNotEmpty() -> "$qDigits$amount"
                    name.isEmpty() && amount.isNotEmpty() -> amount
                    qDigits != null && amount.isNotEmpty() -> "$name $qDigits$amount"
                    qDigits != null -> "$name $qDigits"
                    amount.isNotEmpty() -> "$name $amount"
                    else -> name
                }
                if (main.isBlank()) null else {
                    val box = if (item.checked) "" else " "
                    "- [$box] $main"
                }
            }
            val trimmedHeader = header.trimEnd()
            return when {
                itemLines.isEmpty() -> trimmedHeader
                trimmedHeader.isEmpty() -> itemLines.joinToString("\n")
                else -> trimmedHeader + "\n" + itemLines.joinToString("\n")
            }
        }

        /** Sum of checked shopping items in integer cents (x100, exact). */
        fun shoppingTotalCents(items: List<ChecklistItem>): Long =
            items.filter { it.checked }.sumOf { lineTotalCents(it) }

        /**
         * Interop/display total in whole currency units.
         * Shopping arithmetic itself is [shoppingTotalCents] (exact).
         */
        fun shoppingTotal(items: List<ChecklistItem>): Double =
            shoppingTotalCents(items) / 100.0

        /** "$3.49" formatting for cents-built display amounts. */
        fun formatMoney(centsDigits: String): String {
            val clean = centsDigits.filter { it.isDigit() }.trimStart('0')
            if (clean.isEmpty()) return "$0.00"
            return "$" + amountFromPriceDigits(clean)
        }

        // ── Feed-card presentation ────────────────────────────────────────

        /** Parses checklist [content] for feed-card title and shopped-items presentation. */
        fun cardPresentation(content: String, type: NoteType): Pair<String, String> {
            val shopping = type == NoteType.SHOPPING_LIST
            val (header, items) = splitListContent(content, interpretCosts = shopping)
            val title = header.lineSequence()
                .firstOrNull { it.isNotBlank() }?.trim() ?: UNTITLED
            val shopped = items.mapNotNull { item ->
                val text = item.text.trim()
                if (text.isEmpty()) return@mapNotNull null
                val qty = quantityOf(item)
                val total = if (shopping) amountFromPriceDigits(item.cost) else ""
                buildString {
                    append(text)
                    if (shopping && qty > 1) append(qty.toString())
                    if (shopping && total.isNotEmpty()) { append(" @"); append(total) }
                }
            }.joinToString("")
            return title to shopped
        }

        /**
         * Infers a checklist [NoteType] from a note body.
         * Requires at least one checklist row; any other non-blank line after
         * the title yields `null`.
         */
        fun inferListType(content: String): NoteType? {
            val lines = content.lines()
            val firstNonBlank = lines.indexOfFirst { it.isNotBlank() }
            if (firstNonBlank < 0) return null
            val itemStart = if (CHECKLIST_LINE.matches(lines[firstNonBlank])) {
                firstNonBlank
            } else {
                firstNonBlank + 1
            }

            var sawItem = false
            var sawStructured = false
            for (i in itemStart until lines.size) {
                val line = lines[i]
                if (line.isBlank()) continue
                val m = CHECKLIST_LINE.matchEntire(line) ?: return null
                sawItem = true
                if (BRACED_QP.containsMatchIn(m.groupValues[2])) sawStructured = true
            }
            if (!sawItem) return null
            return if (sawStructured) NoteType.SHOPPING_LIST else NoteType.TASK_LIST
        }
    }
}
