/*
 * Builds the app's modal navigation drawer from a caller-supplied current filter and the
 * recent-hashtag list exposed by a DrawerViewModel. The drawer keeps no selection state of its
 * own: each item decides whether it is highlighted by comparing `currentFilter` with the
 * NoteFilter it stands for. A tap hands a new NoteFilter back through `onSelectFilter`, and the
 * caller is expected to pass that value back in as `currentFilter`. The only exception is
 * Settings, which calls `onOpenSettings` instead of choosing a filter. Recent tags are collected
 * from the view model and each one becomes a tag filter entry that shows how many notes use it.
 */
package org.selnefen.compose.ui.drawer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.selnefen.compose.ui.theme.allNoteColors
import org.selnefen.compose.ui.theme.toComposeColor
import org.selnefen.domain.model.HashtagUsage
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteFilter

/**
 * App navigation drawer: main note filters, colour filters, settings and the
 * recently used hashtags.
 */
@Composable
fun SelnefenDrawer(
    currentFilter: NoteFilter,
    onSelectFilter: (NoteFilter) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: DrawerViewModel = viewModel(factory = DrawerViewModel.Factory),
) {
    // Collection runs only while the lifecycle is at least STARTED. Because no initial value is
    // passed, `recentHashtags` must be a StateFlow, so its current list is available on the first
    // frame.
    val recentTags by viewModel.recentHashtags.collectAsStateWithLifecycle()

    // The caller's modifier goes to the sheet itself, so any size or padding it sets wraps the
    // whole drawer rather than the inner column.
    ModalDrawerSheet(modifier) {
        // All drawer content sits in this one padded column, so the dividers, the tags header and
        // the weighted tag list below are stacked in source order.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // App brand header
            Text(
                text = "Selnefen",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 12.dp, top = 4.dp, bottom = 16.dp),
            )

            // Main filters
            NavigationDrawerItem(
                label = { Text("All Notes") },
                selected = currentFilter == NoteFilter.Home,
                onClick = { onSelectFilter(NoteFilter.Home) },
                icon = { Icon(Icons.Filled.Notes, null) },
            )
            // Like every filter item here, selection uses `==` against a NoteFilter value, so
            // highlighting depends on how NoteFilter defines equality.
            NavigationDrawerItem(
                label = { Text("Favorites") },
                selected = currentFilter == NoteFilter.Favorites,
                onClick = { onSelectFilter(NoteFilter.Favorites) },
                icon = { Icon(Icons.Filled.StarBorder, null) },
            )

            // ── Colour filter chips ───────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                // NONE is filtered out so that no swatch exists for uncoloured notes, and the
                // remaining swatches keep the order of `allNoteColors`.
                allNoteColors.filter { it != NoteColor.NONE }.forEach { noteColor ->
                    val isSelected = currentFilter == NoteFilter.ByColor(noteColor)
                    // The same mapping is used to paint the swatch fill, so the chip matches how
                    // that note colour is rendered elsewhere through `toComposeColor`.
                    val color      = toComposeColor(noteColor)
                    // The clip comes before the background and the click handler, so both the fill
                    // and the touch ripple are circular. The border is added only when this chip
                    // is selected.
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(CircleShape)
                            .background(color)
                            .then(
                                if (isSelected)
                                    Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                else
                                    Modifier
                            )
                            .clickable {
                                // Tapping the selected colour again clears the colour filter
                                onSelectFilter(
                                    if (isSelected) NoteFilter.Home
                                    else NoteFilter.ByColor(noteColor),
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Only the selected swatch shows a check mark. Its content description
                        // names the colour's label, because the selection is otherwise signalled
                        // by colour and border alone.
                        if (isSelected) {
                            // The tint is white whatever the swatch colour is.
                            Icon(
                                Icons.Filled.Check,
                                contentDescription = "${noteColor.label} filter selected",
                                modifier = Modifier.size(16.dp),
                                tint = Color.White,
                            )
                        }
                    }
                }
            }

            // Drafts, Untagged and Trash are placed after the colour row, so the colour chips sit
            // between the Favorites item and these three.
            NavigationDrawerItem(
                label = { Text("Drafts") },
                selected = currentFilter == NoteFilter.Drafts,
                onClick = { onSelectFilter(NoteFilter.Drafts) },
                icon = { Icon(Icons.Filled.Edit, null) },
            )
            // Untagged is its own filter object and is different from any ByTag value, so it is
            // never highlighted at the same time as a recent tag.
            NavigationDrawerItem(
                label = { Text("Untagged") },
                selected = currentFilter == NoteFilter.Untagged,
                onClick = { onSelectFilter(NoteFilter.Untagged) },
                icon = { Icon(Icons.AutoMirrored.Filled.Label, null) },
            )
            // Trash follows the same pattern: it is highlighted only while `currentFilter` is
            // NoteFilter.Trash.
            NavigationDrawerItem(
                label = { Text("Trash") },
                selected = currentFilter == NoteFilter.Trash,
                onClick = { onSelectFilter(NoteFilter.Trash) },
                icon = { Icon(Icons.Filled.DeleteOutline, null) },
            )

            // This divider separates the note filters from Settings, which is an action rather
            // than a filter.
            HorizontalDivider(Modifier.padding(vertical = 12.dp))

            // Selected is hard-coded to false because Settings never corresponds to a NoteFilter.
            // The tap goes straight to `onOpenSettings` and does not touch `currentFilter`.
            NavigationDrawerItem(
                label = { Text("Settings") },
                selected = false,
                onClick = onOpenSettings,
                icon = { Icon(Icons.Filled.Settings, null) },
            )

            // This divider marks the start of the recent tags section.
            HorizontalDivider(Modifier.padding(vertical = 12.dp))

            // Recent tags header
            Text(
                text = "Recent tags",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 12.dp, bottom = 4.dp),
            )

            // An empty list shows a hint in place of the scrolling column, so no weighted or
            // scrollable space is set aside when there are no tags.
            if (recentTags.isEmpty()) {
                // The hint shows only while the collected list is empty, and it is replaced as
                // soon as the view model emits tags.
                Text(
                    text = "No tags yet — add some from the editor.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                )
            } else {
                // The weight gives the tag list the height left over in the surrounding column,
                // and the vertical scroll lets a long list scroll inside that space.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Tags appear in the order the view model emits them. Unlike the colour chips,
                    // tapping an already selected tag sends the same ByTag filter again instead of
                    // clearing it.
                    recentTags.forEach { usage ->
                        DrawerHashtagEntry(
                            usage = usage,
                            selected = currentFilter == NoteFilter.ByTag(usage.name),
                            onClick = { onSelectFilter(NoteFilter.ByTag(usage.name)) },
                        )
                    }
                }
            }

            // This fixed gap is placed after the tag section and keeps the last entry off the
            // bottom edge of the sheet.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Renders one recent tag as a drawer item, prefixing its name with "#" and showing its note count
 * as a badge.
 */
@Composable
private fun DrawerHashtagEntry(
    usage: HashtagUsage,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The badge picks singular or plural from `noteCount`: a count of 1 reads "1 note", while 0
    // reads "0 notes" and 3 reads "3 notes".
    NavigationDrawerItem(
        label = { Text("#${usage.name}") },
        selected = selected,
        onClick = onClick,
        icon = { Icon(Icons.Filled.Tag, null) },
        badge = {
            Text(
                text = if (usage.noteCount == 1) "1 note" else "${usage.noteCount} notes",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
    )
}
