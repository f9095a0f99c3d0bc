/*
 * Shows the note editor: one screen that composes the note body, colour swatches, hashtag chips,
 * attachment row, full-screen viewer, add-tag sheet and discard dialog. NoteEditorScreen collects
 * the view model's state once and hands each private composable a snapshot of it. Those
 * composables keep no copy of the note and send every edit back as a view-model call, so the view
 * model holds all note state. The camera, document-picker and microphone-permission launchers are
 * registered at the top. Each launch is preceded by securityManager.beginExternalActivity(). Bytes
 * of stored attachments are read from the repository on Dispatchers.IO when a tile or the viewer
 * needs them, while pending bytes come straight from the state.
 */
package org.selnefen.compose.ui.editor

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.selnefen.compose.SelnefenApplication
import org.selnefen.compose.data.security.SecurityManager
import org.selnefen.compose.ui.theme.allNoteColors
import org.selnefen.compose.ui.theme.toComposeColor
import org.selnefen.domain.model.Hashtag
import org.selnefen.domain.model.Note
import org.selnefen.domain.model.NoteType
import org.selnefen.domain.repository.NoteRepository

/**
 * The note editor: a text, task-list, shopping-list or voice note with its
 * colour, hashtags and attachments. A null [noteId] composes a fresh note,
 * seeded from [prefillText], [prefillTitle] and [prefillImages] when content
 * was shared into the app.
 *
 * [repository] falls back to the application's container when null.
 * [securityManager] is told before another activity (camera, document
 * picker, permission prompt) is launched, so the round trip does not lock.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteEditorScreen(
    noteId: Long?,
    onNavigateBack: () -> Unit,
    prefillText: String? = null,
    prefillImages: List<SharedImage> = emptyList(),
    prefillTitle: String? = null,
    repository: NoteRepository? = null,
    securityManager: SecurityManager? = null,
    viewModel: NoteEditorViewModel = viewModel(
        factory = NoteEditorViewModel.factory(noteId, prefillText, prefillImages, prefillTitle),
    ),
) {
    // Used below for the FileProvider, the permission check, the cache directory and the
    // application container.
    val context = LocalContext.current
    // A passed repository wins; otherwise the application's container supplies it. The `as` cast
    // throws ClassCastException unless the application object is a SelnefenApplication.
    val resolvedRepository = repository
        ?: (context.applicationContext as SelnefenApplication).container.noteRepository
    // Helpers that run later, such as tryClose and the title, are given this State object rather
    // than a snapshot, so they can read the value current when they run.
    val state = viewModel.state.collectAsStateWithLifecycle()
    // The snapshot used throughout this composition; every read of s below sees the same state.
    val s = state.value
    // Bound to this composition, so imports launched from activity results are cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Plain remember: the snackbar host, the discard flag and the menu flag reset when the
    // activity is recreated, unlike pendingCameraUri below.
    val snackbarHost = remember { SnackbarHostState() }
    val showDiscardDialog = remember { mutableStateOf(false) }
    val menuExpanded = remember { mutableStateOf(false) }
    // The capture target survives the activity being recreated while the camera is open.
    val pendingCameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }

    // Leaving the screen stores what autosave has not written yet.
    DisposableEffect(viewModel) { DraftFlushOnDispose(viewModel) }
    // Intercepts system back while the screen is composed; it receives the same four arguments as
    // the top bar's navigation icon.
    BackHandler { tryClose(viewModel, onNavigateBack, state, showDiscardDialog) }

    // The effect is keyed by the message text, so it restarts only for a different message. When
    // message turns null the block leaves composition and a running effect is cancelled.
    s.message?.let { msg ->
        LaunchedEffect(msg) { ShowSnackbarEffect(snackbarHost, msg, viewModel).run() }
    }

    // TakePicture only reports success as a Boolean, so the target uri must come from
    // pendingCameraUri, which was set before launch and is saved across recreation.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val uri = pendingCameraUri.value
        // Both a success flag and a saved uri are needed to import; a lost uri is treated like a
        // cancelled capture.
        if (taken && uri != null) {
            // The import gets the holder itself along with the uri, not just the value.
            scope.launch { importCapturedPhoto(viewModel, context, uri, pendingCameraUri) }
        } else {
            // On cancel or failure the target is dropped, so a later capture never reuses it.
            pendingCameraUri.value = null
        }
    }
    // OpenDocument yields null when the user backs out, and then nothing is imported.
    val pickDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importPickedAttachment(viewModel, context, uri) }
    }
    // Nothing to do on the answer: the next tap on the record row checks the permission again.
    val requestMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // The top bar gets state and the shared flags, the bottom bar holds the actions, and the body
    // column scrolls as a whole.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { NoteEditorTitle(state).Content() },
                navigationIcon = {
                    NoteEditorNavigationIcon(viewModel, onNavigateBack, state, showDiscardDialog)
                },
                actions = { TopAppBarActions(viewModel, onNavigateBack, state, menuExpanded) },
            )
        },
        bottomBar = {
            BottomAppBar {
                // The order matters: the uri is stored and the security manager told before
                // launch, so the result callback finds its target. getUriForFile throws
                // IllegalArgumentException unless the manifest declares a provider with authority
                // packageName + ".fileprovider" whose paths cover cacheDir/camera. Names use the
                // current milliseconds, for example capture_1700000000000.jpg.
                IconButton(
                    onClick = {
                        // The photo goes to a cache file shared through the app's FileProvider.
                        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
                        val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                        pendingCameraUri.value = uri
                        securityManager?.beginExternalActivity()
                        takePicture.launch(uri)
                    },
                ) {
                    // Starts a camera capture into a cache file.
                    Icon(Icons.Filled.PhotoCamera, contentDescription = "Photo")
                }
                // Only converts the note to a voice note; recording itself happens in
                // VoiceNoteSection.
                IconButton(onClick = { viewModel.convertTo(NoteType.VOICE_NOTE) }) {
                    MicIcon(state).Content()
                }
                // The security manager is told before the picker opens, as for the camera.
                IconButton(
                    onClick = {
                        securityManager?.beginExternalActivity()
                        pickDocument.launch(arrayOf("*/*"))
                    },
                ) {
                    Icon(Icons.Filled.AttachFile, contentDescription = "Attach")
                }
                // Converts the note to a task list; ListEditor then replaces the text field.
                IconButton(onClick = { viewModel.convertTo(NoteType.TASK_LIST) }) {
                    ChecklistIcon(state).Content()
                }
                // Converts the note to a shopping list, which adds quantity and price fields to
                // each row.
                IconButton(onClick = { viewModel.convertTo(NoteType.SHOPPING_LIST) }) {
                    ShoppingBasketIcon(state).Content()
                }
                // The weighted spacer takes all free width, pushing the tag button to the far end.
                Spacer(Modifier.weight(1f))
                // Only asks the view model to open the sheet; the sheet appears when
                // s.showAddTagSheet becomes true.
                IconButton(onClick = { viewModel.openAddTagSheet() }) {
                    TagIcon(state).Content()
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The voice take is shown by its own section, not among the other attachments.
            val voicePending =
                if (s.type == NoteType.VOICE_NOTE) s.pendingAttachments.lastOrNull { it.mimeType.startsWith("audio/") } else null
            // lastOrNull picks the latest audio item in list order. Outside voice notes both takes
            // are null, so nothing is pulled out of the attachment row.
            val voicePersisted =
                if (s.type == NoteType.VOICE_NOTE) s.attachments.lastOrNull { it.isAudio } else null
            // The section appears only for voice notes, above the text field, which voice notes
            // keep.
            if (s.type == NoteType.VOICE_NOTE) {
                // Pending bytes are looked up by tempId and are null if the map has no entry. The
                // permission check is a lambda, so it is evaluated afresh at each call.
                VoiceNoteSection(
                    voicePending = voicePending,
                    voicePendingBytes = voicePending?.let { s.pendingAttachmentBytes[it.tempId] },
                    voicePersisted = voicePersisted,
                    repository = resolvedRepository,
                    hasMicPermission = {
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                    },
                    onRequestPermission = {
                        securityManager?.beginExternalActivity()
                        requestMic.launch(Manifest.permission.RECORD_AUDIO)
                    },
                    onTakeRecorded = remember(viewModel) { SetVoiceRecordingRef(viewModel) },
                    onDeleteTake = {
                        if (voicePending != null) {
                            // When both kinds of take exist, a tap removes only the pending one.
                            viewModel.removePendingAttachment(voicePending.tempId)
                        } else if (voicePersisted != null) {
                            // Reached only when no pending take exists.
                            viewModel.deletePersistedAttachment(voicePersisted.id)
                        }
                    },
                    securityManager = securityManager,
                )
            }

            // Task and shopping lists use the row editor; text and voice notes use the free-text
            // field.
            if (s.type == NoteType.TASK_LIST || s.type == NoteType.SHOPPING_LIST) {
                ListEditor(viewModel, s)
            } else {
                // The change handler is remembered per view model, so the field gets the same
                // lambda on every recomposition.
                OutlinedTextField(
                    value = s.content,
                    onValueChange = remember(viewModel) { ContentChangeRef(viewModel) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 200.dp),
                    placeholder = { Text("Write your note…") },
                )
            }

            // Placed below the body for every note type.
            ColorChoice(viewModel, s)

            // A tap anywhere on a chip removes its tag; the trailing cross is only a visual cue.
            if (s.hashtags.isNotEmpty()) {
                // Scrolls sideways, so many tags never wrap onto new lines.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each chip shows its tag with a leading #.
                    s.hashtags.forEach { tag ->
                        InputChip(
                            selected = false,
                            onClick = { viewModel.removeTag(tag) },
                            label = { Text("#$tag") },
                            trailingIcon = {
                                Icon(
                                    Icons.Filled.Close,
                                    contentDescription = "Remove #$tag",
                                    modifier = Modifier.size(16.dp),
                                )
                            },
                        )
                    }
                }
            }

            // Only the voice take itself is removed from the lists, so older audio items still
            // show as ordinary tiles here. Outside voice notes the comparison is with null and
            // removes nothing.
            val pending = s.pendingAttachments.filterNot { it == voicePending }
            val persisted = s.attachments.filterNot { it == voicePersisted }
            // The row is composed only when at least one attachment is left to show.
            if (pending.isNotEmpty() || persisted.isNotEmpty()) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Pending bytes are already in memory, so their thumbnails appear at once.
                    pending.forEach { p ->
                        AttachmentTile(
                            name = p.displayName,
                            isImage = p.isImage,
                            bytes = s.pendingAttachmentBytes[p.tempId],
                            onOpen = { viewModel.openFullScreen(ViewerAttachmentId.Pending(p.tempId)) },
                            onRemove = { viewModel.removePendingAttachment(p.tempId) },
                        )
                    }
                    // The thumbnail starts as null and shows a file chip until the bytes arrive.
                    // The load restarts only when a different attachment id lands in this slot.
                    persisted.forEach { a ->
                        // Thumbnails of stored images are read lazily, keyed by the attachment id.
                        val bytes by produceState<ByteArray?>(null, a.id) {
                            // Non-images never load their bytes here, so they stay file chips.
                            value = if (a.isImage) {
                                // The repository read runs on the IO dispatcher, keeping the main
                                // thread free.
                                withContext(Dispatchers.IO) { resolvedRepository.getAttachmentBytes(a.id) }
                            } else null
                        }
                        // Stored attachments are opened and deleted through their id, pending ones
                        // through their tempId.
                        AttachmentTile(
                            name = a.displayName,
                            isImage = a.isImage,
                            bytes = bytes,
                            onOpen = { viewModel.openFullScreen(ViewerAttachmentId.Persisted(a.id)) },
                            onRemove = { viewModel.deletePersistedAttachment(a.id) },
                        )
                    }
                }
            }
        }
    }

    // The viewer is composed as long as the state names an attachment, and is dismissed through
    // closeFullScreen.
    s.fullScreenViewer?.let { viewer ->
        FullScreenViewer(viewer, s, resolvedRepository, onClose = { viewModel.closeFullScreen() })
    }

    // The sheet's visibility lives in the view model, so dismissing it must go through
    // closeAddTagSheet.
    if (s.showAddTagSheet) {
        // skipPartiallyExpanded opens the sheet fully at once, leaving room for the suggestions.
        ModalBottomSheet(
            onDismissRequest = { viewModel.closeAddTagSheet() },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            // Receives the same snapshot as the editor, so its suggestions track the current
            // input.
            AddTagSheetContent(viewModel, s)
        }
    }

    // The flag is set only from outside this function, by tryClose or the navigation icon.
    if (showDiscardDialog.value) {
        // "Discard" clears the flag and then calls onNavigateBack, with no view-model call in
        // between. "Keep editing" and outside taps only clear the flag.
        AlertDialog(
            onDismissRequest = { showDiscardDialog.value = false },
            title = { Text("Discard changes?") },
            text = { Text("Your changes to this note have not been saved.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDiscardDialog.value = false
                        onNavigateBack()
                    },
                ) { Text("Discard") }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardDialog.value = false }) { Text("Keep editing") }
            },
        )
    }
}

/**
 * Header field and one row per item of a task or shopping list. Enter in a row
 * inserts a new row after it; shopping rows add a quantity (1–9) and a price
 * in cents, and the total of the ticked rows shows below.
 */
@Composable
private fun ListEditor(viewModel: NoteEditorViewModel, s: NoteEditorUiState) {
    // Decides whether each row gets the quantity and price controls and whether the total shows.
    val shopping = s.type == NoteType.SHOPPING_LIST
    // The handlers are remembered per view model, so rows get stable callbacks across
    // recompositions.
    val onItemChecked = remember(viewModel) { ItemCheckedRef(viewModel) }
    val onEnter = remember(viewModel) { AddListItemAfterRef(viewModel) }
    // Single line: a newline cannot be typed into the list header.
    OutlinedTextField(
        value = s.listHeader,
        onValueChange = remember(viewModel) { HeaderChangeRef(viewModel) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Title") },
        singleLine = true,
    )
    // Every callback passes the row's index, so each edit addresses the item by its current
    // position in s.items.
    s.items.forEachIndexed { index, item ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The index and the new checked value go to the view model, which owns the item.
            Checkbox(checked = item.checked, onCheckedChange = { onItemChecked(index, it) })
            // ImeAction.Next makes the keyboard's action key call onEnter with this row's index,
            // so Enter does not add a newline.
            OutlinedTextField(
                value = item.text,
                onValueChange = { viewModel.setItemText(index, it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Item") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { onEnter(index) }),
            )
            // The quantity menu and the price field are composed only for shopping lists.
            if (shopping) {
                // The open flag is kept per row slot and is not saved, so an open menu closes when
                // the activity is recreated.
                var qtyMenu by remember { mutableStateOf(false) }
                Box {
                    // The label comes from Note.quantityOf(item), for example "×3".
                    TextButton(onClick = { qtyMenu = true }) { Text("×${Note.quantityOf(item)}") }
                    // Offers ×1 to ×9. The choice is sent as text, for example "4", and the menu
                    // closes first.
                    DropdownMenu(expanded = qtyMenu, onDismissRequest = { qtyMenu = false }) {
                        (1..9).forEach { n ->
                            DropdownMenuItem(
                                text = { Text("×$n") },
                                onClick = {
                                    qtyMenu = false
                                    viewModel.setItemQuantity(index, n.toString())
                                },
                            )
                        }
                    }
                }
                // KeyboardType.Number only chooses the soft keyboard; what the stored cost accepts
                // is up to setItemCost.
                OutlinedTextField(
                    value = item.cost,
                    onValueChange = { viewModel.setItemCost(index, it) },
                    modifier = Modifier.width(96.dp),
                    placeholder = { Text("¢") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
            // Removes the row at this index; rows below it move up one position.
            IconButton(onClick = { viewModel.removeListItem(index) }) {
                Icon(Icons.Filled.Close, contentDescription = "Remove item")
            }
        }
    }
    // The handler is remembered per view model, like the row callbacks.
    TextButton(onClick = remember(viewModel) { AddListItemRef(viewModel) }) {
        // The null description leaves the button's label text as its only spoken name.
        Icon(Icons.Filled.Add, contentDescription = null)
        // The visible and spoken label of the add button.
        Text("Add item")
    }
    // The total is shown only for shopping lists.
    if (shopping) {
        // The cents total is turned into text before formatting, because Note.formatMoney takes a
        // String.
        Text(
            "Total: ${Note.formatMoney(Note.shoppingTotalCents(s.items).toString())}",
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** One swatch per note colour; the chosen one is ringed. */
@Composable
private fun ColorChoice(viewModel: NoteEditorViewModel, s: NoteEditorUiState) {
    // Swatches sit in one row with a 12 dp gap between them.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // One swatch per entry of allNoteColors, in that list's order.
        allNoteColors.forEach { noteColor ->
            val selected = s.color == noteColor
            // The ring is 3 dp in onSurface for the chosen colour and 1 dp in outlineVariant
            // otherwise. Role.RadioButton with selectable lets accessibility services announce the
            // swatches as a single choice.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(toComposeColor(noteColor))
                    .border(
                        if (selected) 3.dp else 1.dp,
                        if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outlineVariant,
                        CircleShape,
                    )
                    .selectable(selected = selected, role = Role.RadioButton) { viewModel.setColor(noteColor) }
                    .semantics { contentDescription = "${noteColor.label} colour" },
            )
        }
    }
}

/** Image thumbnail or file chip; tapping opens the viewer, the cross removes it. */
@Composable
private fun AttachmentTile(
    name: String,
    isImage: Boolean,
    bytes: ByteArray?,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
) {
    // The decode is cached until the bytes array changes. decodeByteArray returns null for data it
    // cannot read, which makes the tile fall back to a file chip.
    val bitmap = remember(bytes) {
        if (isImage && bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() else null
    }
    // The cross sits to the right of the thumbnail or chip.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Images are cropped to a 72 dp rounded square, and a tap opens the viewer.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = name,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onOpen),
            )
        } else {
            // Used for non-images, for images whose bytes have not loaded yet, and for undecodable
            // data.
            AssistChip(
                onClick = onOpen,
                label = { Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                leadingIcon = { Icon(Icons.Filled.InsertDriveFile, contentDescription = null) },
            )
        }
        // Removal is left to the caller through onRemove.
        IconButton(onClick = onRemove) {
            // The file name in the description tells screen-reader users which tile this cross
            // belongs to.
            Icon(Icons.Filled.Close, contentDescription = "Remove $name")
        }
    }
}

/** Full-screen view of a pending or stored attachment. */
@Composable
private fun FullScreenViewer(
    viewer: ViewerAttachmentId,
    s: NoteEditorUiState,
    repository: NoteRepository,
    onClose: () -> Unit,
) {
    // The title falls back to an empty string when the attachment is no longer in the state.
    val name = when (viewer) {
        is ViewerAttachmentId.Pending -> s.pendingAttachments.firstOrNull { it.tempId == viewer.tempId }?.displayName
        is ViewerAttachmentId.Persisted -> s.attachments.firstOrNull { it.id == viewer.id }?.displayName
    }.orEmpty()
    // A pending attachment's bytes are the initial value and are never reloaded. A stored one
    // starts at null and is filled by the producer, which restarts when the viewer target changes.
    val bytes by produceState(
        (viewer as? ViewerAttachmentId.Pending)?.let { s.pendingAttachmentBytes[it.tempId] },
        viewer,
    ) {
        // Only stored attachments need the repository; pending ones are already complete.
        if (viewer is ViewerAttachmentId.Persisted) {
            // Read on the IO dispatcher, as for the thumbnails.
            value = withContext(Dispatchers.IO) { repository.getAttachmentBytes(viewer.id) }
        }
    }
    // Any readable image is decoded regardless of its type; null bytes or undecodable data leave
    // the bitmap null.
    val bitmap = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    // usePlatformDefaultWidth = false lets the dialog fill the whole screen instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // A black backdrop behind the fitted image and the close button.
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) {
            // Centres the image or the name fallback.
            Box(contentAlignment = Alignment.Center) {
                // ContentScale.Fit shows the whole image without cropping.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = name,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // Non-images and unreadable images show only their name.
                    Text(name, color = Color.White)
                }
                // The close button sits at the top end, above the image.
                IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd)) {
                    // White tint stays visible on the black backdrop.
                    Icon(Icons.Filled.Close, contentDescription = "Close viewer", tint = Color.White)
                }
            }
        }
    }
}

/**
 * Tag input with the stored tags that match it, and a "+ Create" entry for a
 * valid typed tag that is neither suggested nor already on the note.
 */
@Composable
private fun AddTagSheetContent(viewModel: NoteEditorViewModel, s: NoteEditorUiState) {
    // The sheet closes once a tag is accepted; a refused one leaves it open.
    val pick = { name: String -> if (viewModel.addTag(name)) viewModel.closeAddTagSheet() }
    // The normalised input is used for the Create entry and its checks. Pressing Done instead
    // passes the raw s.tagInput to addTag.
    val typed = Hashtag.normalise(s.tagInput)
    // Title, input field, then the optional Create entry followed by the suggestions.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Heading of the sheet.
        Text("Add tag", style = MaterialTheme.typography.titleMedium)
        // Single line, with Done as the keyboard action.
        OutlinedTextField(
            value = s.tagInput,
            onValueChange = { viewModel.onTagInputChange(it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Tag name") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { pick(s.tagInput) }),
        )
        // Create is offered only when the normalised text parses as a hashtag and is neither
        // already suggested nor already on the note. For example, typing a tag the note already
        // has shows no Create entry.
        if (Hashtag.parseOrNull(typed) != null && typed !in s.suggestions && typed !in s.hashtags) {
            // Picking this entry passes the normalised name, unlike pressing Done.
            ListItem(
                headlineContent = { Text("+ Create #$typed") },
                modifier = Modifier.clickable { pick(typed) },
            )
        }
        // Suggestions come from the state in the view model's order; picking one goes through the
        // same accept-then-close path as typing.
        s.suggestions.forEach { tag ->
            ListItem(
                headlineContent = { Text("#$tag") },
                modifier = Modifier.clickable { pick(tag) },
            )
        }
    }
}
