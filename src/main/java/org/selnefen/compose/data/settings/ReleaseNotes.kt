/*
 * Holds the app's in-code changelog: one object exposing a fixed list of ReleaseNote values, each
 * pairing a version string and a date string with its user-facing bullet text. Nothing here
 * parses, validates or computes anything. The list is built once, the first time the object is
 * accessed, and is only read after that. Callers get the newest release first purely from its
 * position in the list.
 */
package org.selnefen.compose.data.settings

/**
 * Release notes for recent versions — most-recent first.
 */
object ReleaseNotes {
    val RECENT: List<ReleaseNote> = listOf(
        ReleaseNote("0.4.2.0", "2026-09-23", listOf(
            "Before you update: please make certain you have a current backup — Settings → Backup & Restore → Export (plus your encryption key under Settings → Security if encryption is on) — before installing this version. Every future release will remind you the same way.",
            "Voice notes: the editor's bottom toolbar gained a mic button, right after the camera — the row is now Photo · Voice · Attach · Tasks · Shopping list, with the hashtag button moved to the far right. Tap it and the note grows a recording card at the top of its body — tap record, stop when you're done, and your take gets a media player with play / pause, a seek bar, and elapsed / total time.",
            "Recordings are captured as compact Opus audio (.opus files — 32 kbps, single channel): tiny files, clear speech. Phones on Android 8.x / 9 fall back to the old AAC format automatically.",
            "Your recording is saved with the note like any other attachment — encrypted at rest when encryption is on, riding along in backups — and a download button copies it out to the system Downloads folder when you need the file itself.",
            "Voice notes are still normal notes: title, text body, colours, tags, favourites, drafts, and search all work as before. Re-recording replaces the old take; converting back to a text note keeps the recording as an ordinary attachment.",
            "Voice note cards carry a mic badge, and the microphone permission is only asked for on the first tap into voice mode — recordings never leave the device.",
        )),
        ReleaseNote("0.4.1.1", "2026-09-23", listOf(
            "Saved notes stay put: in v0.4.1.0 every note you saved ended up in Drafts instead of Home — the editor still believed it was a draft and quietly re-saved it as one when you left the screen. Saving now publishes properly: the note goes to Home and leaves Drafts for good.",
            "Enter behaves in the price box: in a shopping list, Enter in a row's Price field used to jump the cursor back to the note title — it now works like Enter in the product field: a fresh row appears below, cursor ready in its Product box.",
        )),
        ReleaseNote("0.4.1.0", "2026-09-23", listOf(
            "Colour filters in the drawer: a strip of five swatches — Blue, Green, Amber, Red, Purple — sits right under Favorites. Tap one and the list shows ONLY notes of that colour; tap it again for Home.",
            "Colour views follow the Favorites / Untagged rules: trashed notes never show, untagged ones do, and search narrows within the selected colour.",
            "Auto-saved drafts: a new note saves itself while you type, so nothing is ever lost — an unfinished note waits in the new Drafts drawer row, and opening it again picks up exactly where you stopped.",
            "An untitled draft names itself after its kind — \"Task List — (draft)\", \"Shopping List — (draft)\" — on its card and in the editor bar. Drafts survive encrypted backup and restore too.",
            "Empty Trash: a one-tap button appears whenever the Trash holds notes — a confirmation dialog stands between that tap and permanently deleting every trashed note, attachments included.",
            "Editor rows rebuilt: title, item and quantity fields share one even underlined height, long checklist labels wrap instead of stretching the row, and checkbox / +/- controls stay centred alongside.",
        )),
        ReleaseNote("0.4.0.0", "2026-09-18", listOf(
            "Import 3rd-party notes: Settings → Backup & Restore now has an “Import 3rd Party Notes” button that reads a Carnet / QuickNote .zip export (a single archive bundling one .sqd per note) and brings every note in — directly on-device, with no pre-conversion step.",
            "Formatting is preserved as plain text: rich-text bodies are flattened, and note colours, keywords (imported as tags) and links carry over. To-do lists become native checklists you can tick off.",
            "Images come across too — photo attachments inside each note are imported; auto-generated preview thumbnails are skipped, so you get one clean image per photo.",
            "Import is additive: your existing notes are untouched and imported notes get fresh IDs, so you can safely pull in an archive at any time.",
        )),
        ReleaseNote("0.3.8.0", "2026-09-16", listOf(
            "Task lists: a checklist button next to the # button in the editor turns any note into an editable task list — add, remove, and tick off items with real checkboxes.",
            "Shopping lists with a running total: each row gets a quantity dropdown (1–9) and a supermarket-style price field — every digit you tap on the number pad is a cent, so entering 199 means $1.99 (the price box shows your raw entry beside its $ sign; the running total speaks real dollars). Tick an item once it's in your basket and the always-visible total at the top adds quantity × price. Product, quantity, and price are strictly separate fields, so a product called \"Battery AA 3\" can never mess up your money maths.",
            "Tapping the active list button again returns the note to plain text — nothing is lost, the items just become \"- [ ]\" lines you can also edit by hand.",
            "Add-tag sheet fixed: existing hashtags now appear as a selectable suggestion list again, narrowing to matches live as you type (the suggestion pipeline was frozen, so only \"+ Create\\u2026\" ever showed).",
        )),
    )
}
