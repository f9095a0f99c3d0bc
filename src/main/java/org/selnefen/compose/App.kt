/*
 * Root composable of the app: it picks the security manager and settings repository (falling back
 * to the application container), themes the UI from user settings, and shows only the PIN entry
 * screen while the app is locked. Once unlocked, it builds a modal drawer around a NavHost. The
 * drawer and the list destination share one filter state, which is saved as a string key. Shared
 * content from SharedIntentBuffer is read once into a holder, and the editor route then empties
 * it. Lifecycle stop and resume events are reported to the security manager.
 */
package org.selnefen.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.selnefen.compose.data.security.SecurityManager
import org.selnefen.compose.data.settings.SettingsRepository
import org.selnefen.compose.data.settings.UserSettings
import org.selnefen.compose.share.SharedIntentBuffer
import org.selnefen.compose.ui.drawer.SelnefenDrawer
import org.selnefen.compose.ui.editor.NoteEditorScreen
import org.selnefen.compose.ui.notelist.NoteListScreen
import org.selnefen.compose.ui.notelist.NoteListViewModel
import org.selnefen.compose.ui.settings.SettingsScreen
import org.selnefen.compose.ui.settings.auth.PinChangeScreen
import org.selnefen.compose.ui.settings.auth.PinEntryScreen
import org.selnefen.compose.ui.settings.auth.PinSetupScreen
import org.selnefen.compose.ui.theme.SelnefenTheme
import org.selnefen.domain.model.NoteColor
import org.selnefen.domain.model.NoteFilter
import org.selnefen.domain.repository.NoteRepository

/**
 * The saved form is whatever key() returns, and toNoteFilter below must recognise the same
 * strings; a filter kind with no matching branch there comes back as Home after restore.
 */
private fun NoteFilter.toSaveableKey(): String = key()

/**
 * Parses a saved key, for example "tag:work" gives ByTag("work") and "favorites" gives Favorites;
 * any unrecognised string falls back to Home.
 */
private fun String.toNoteFilter(): NoteFilter { return when {
    this == "home" -> NoteFilter.Home
    this == "favorites" -> NoteFilter.Favorites
    this == "untagged" -> NoteFilter.Untagged
    this == "drafts" -> NoteFilter.Drafts
    this == "trash" -> NoteFilter.Trash
    startsWith("tag:") -> NoteFilter.ByTag(removePrefix("tag:"))
    // The color name must equal a NoteColor entry name exactly; if none matches, the return leaves
    // the whole function with Home instead of building a ByColor.
    startsWith("color:") -> NoteFilter.ByColor(
        NoteColor.entries.firstOrNull { it.name == removePrefix("color:") } ?: return NoteFilter.Home,
    )
    else -> NoteFilter.Home
} }

private fun <T> List<T>.toSnapshotStateList(): SnapshotStateList<T> = toMutableStateList()

/**
 * Null arguments for securityManager and settingsRepository are filled from the application
 * container, while repository is passed on unchanged, possibly null, to the list view model
 * factory and the editor.
 */
@Composable
fun SelnefenApp(
    repository: NoteRepository? = null,
    securityManager: SecurityManager? = null,
    settingsRepository: SettingsRepository? = null,
) {
    // The cast runs even when both managers are passed in, so the application must always be
    // SelnefenApplication.
    val app = LocalContext.current.applicationContext as SelnefenApplication
    val resolvedSecurity = securityManager ?: app.container.securityManager
    val resolvedSettings = settingsRepository ?: app.container.settingsRepository

    // Until the settings flow emits, the default UserSettings() drives the theme; collection
    // pauses while the lifecycle is below its started state.
    val settings by resolvedSettings.userSettingsFlow.collectAsStateWithLifecycle(
        initialValue = UserSettings(),
    )
    val lockState by resolvedSecurity.lockState.collectAsStateWithLifecycle()

    SelnefenTheme(
        darkTheme = settings.themeMode.resolveDark(isSystemInDarkTheme()),
        dynamicColor = settings.dynamicColor,
    ) {
        // Global lock gate: while locked, only the PIN entry screen is shown.
        // Placed before NavHost so no navigation destination renders before the user authenticates.
        if (lockState is SecurityManager.LockState.Locked) {
            // Everything in the else branch leaves composition while locked. Unlocking therefore
            // starts a fresh nav controller at LIST, resets the filter to Home, creates a new
            // share holder and re-runs the share-buffer effect. The lifecycle observer is also
            // removed while locked, so no background or foreground calls are made from here during
            // that time.
            PinEntryScreen()
        } else {

        val navController = rememberNavController()
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        // Scope bound to this composition, used to run the suspending drawer open and close calls
        // from plain click callbacks.
        val scope = rememberCoroutineScope()

        // Aktueller Notiz-Filter, ueber seinen Key gespeichert
        val filterSaver = Saver<NoteFilter, String>(
            save = { it.toSaveableKey() },
            restore = { it.toNoteFilter() },
        )
        // The filter survives configuration changes and saved-state restore through its string
        // key, and starts as Home.
        val filterMode = rememberSaveable(stateSaver = filterSaver) {
            mutableStateOf<NoteFilter>(NoteFilter.Home)
        }

        // Share-to Holder (Text + Subject + Images), ueber Recompositions hinweg gemerkt.
        val shareIntoHolder = remember { ShareIntoHolder() }

        // Share-Buffer einmalig konsumieren, Inhalt in den Holder uebertragen
        // und zur Editor-Route navigieren.
        LaunchedEffect(Unit) {
            // Keyed on Unit, so the buffer is read once each time this branch enters composition;
            // a null or empty payload leaves the holder untouched and does not navigate.
            val payload = SharedIntentBuffer.consume()
            if (payload != null && !payload.isEmpty) {
                shareIntoHolder.text = payload.text
                shareIntoHolder.images = payload.images
                shareIntoHolder.subject = payload.subject
                // popUpTo without inclusive keeps LIST itself on the stack, directly under the
                // editor.
                navController.navigate(Routes.editor(null)) {
                    // Alles oberhalb der List entfernen, damit "Back" zur List fuehrt.
                    popUpTo(Routes.LIST)
                }
            }
        }

        val backStack by navController.currentBackStackEntryAsState()
        // Cutting at the first slash lets a route with path arguments be compared by its base
        // part; before the graph has a current entry, the route is null and gestures stay off.
        val currentRoute = backStack?.destination?.route?.substringBefore("/")
        val gesturesEnabled = currentRoute == Routes.LIST

        // Drawer beim Verlassen der LIST-Route schliessen
        LaunchedEffect(currentRoute) {
            // Re-runs on every route change; close() suspends until the drawer animation ends, and
            // is skipped when already closed or still on LIST.
            if (!gesturesEnabled && drawerState.isOpen) {
                drawerState.close()
            }
        }

        // Hintergrund-/Vordergrund-Wechsel an den SecurityManager melden
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the owner, so a new lifecycle owner removes the old observer and registers a
        // new one.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    // Only ON_STOP and ON_RESUME are reported: a pause without a stop causes no
                    // background call, but the following resume still calls onAppForegrounded.
                    Lifecycle.Event.ON_STOP -> resolvedSecurity.onAppBackgrounded()
                    Lifecycle.Event.ON_RESUME -> resolvedSecurity.onAppForegrounded()
                    else -> Unit
                }
            }
            // A newly added observer receives the events up to the current state, so registering
            // while already resumed delivers ON_RESUME and calls onAppForegrounded at once.
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        // Disabling gestures blocks only swiping; the list can still open the drawer through
        // drawerState.
        ModalNavigationDrawer(
            drawerState = drawerState,
            gesturesEnabled = gesturesEnabled,
            drawerContent = {
                DrawerContent(
                    navController = navController,
                    currentFilter = filterMode.value,
                    onFilterApply = { filter -> filterMode.value = filter },
                    drawerState = drawerState,
                    scope = scope,
                )
            },
        ) {
            NavHost(navController = navController, startDestination = Routes.LIST) {
                composable(Routes.LIST) {
                    ListDestination(
                        navController = navController,
                        pendingFilter = filterMode,
                        repository = repository,
                        drawerState = drawerState,
                        scope = scope,
                    )
                }
                composable(
                    route = Routes.EDITOR,
                    arguments = listOf(
                        navArgument("noteId") {
                            // The argument is a Long with default -1, so a route without a noteId
                            // still resolves.
                            type = NavType.LongType
                            defaultValue = -1L
                        },
                    ),
                ) { backEntry ->
                    val raw = backEntry.arguments?.getLong("noteId") ?: -1L
                    // Only positive ids count: -1 or 0 give null, meaning a new note, while 42
                    // stays 42.
                    val noteId = raw.takeIf { it > 0L }
                    // Share-Daten werden aus dem Holder in den Editor reichen und anschliessend
                    // sofort geleert, damit ein spaeterer manueller Editor-Aufruf kein Pre-Fill
                    // erzeugt.
                    val shareText = shareIntoHolder.text
                    // The holder is read and cleared during composition, so only the first
                    // composition of this entry carries the shared data; later recompositions pass
                    // null or an empty list.
                    shareIntoHolder.text = null
                    val shareImages = shareIntoHolder.images
                    shareIntoHolder.images = emptyList()
                    val shareSubject = shareIntoHolder.subject
                    shareIntoHolder.subject = null
                    NoteEditorScreen(
                        noteId = noteId,
                        onNavigateBack = { navController.popBackStack() },
                        prefillText = shareText,
                        prefillImages = shareImages,
                        prefillTitle = shareSubject,
                        repository = repository,
                        securityManager = resolvedSecurity,
                    )
                }
                // Settings can push the PIN setup and PIN change routes on top of itself; each of
                // those pops back to it.
                composable(Routes.SETTINGS) {
                    SettingsScreen(
                        onNavigateBack = { navController.popBackStack() },
                        onSetupPin = { navController.navigate(Routes.PIN_SETUP) },
                        onChangePin = { navController.navigate(Routes.PIN_CHANGE) },
                        securityManager = resolvedSecurity,
                    )
                }
                composable(Routes.PIN_SETUP) {
                    PinSetupScreen(
                        onNavigateBack = { navController.popBackStack() },
                        onNavigateHome = { navController.popBackStack() },
                    )
                }
                composable(Routes.PIN_CHANGE) {
                    PinChangeScreen(
                        onCancel = { navController.popBackStack() },
                        onDone = { navController.popBackStack() },
                    )
                }
            }
        }
        }
    }
}

/**
 * Hosts [SelnefenDrawer]: a chosen filter is applied through [onFilterApply] and closes the
 * drawer; Settings closes the drawer and opens the settings route.
 */
@Composable
private fun DrawerContent(
    navController: NavHostController,
    currentFilter: NoteFilter,
    onFilterApply: (NoteFilter) -> Unit,
    drawerState: DrawerState,
    scope: CoroutineScope,
) {
    // The filter is applied first and the drawer is then closed asynchronously; for Settings,
    // navigation starts right away while the close animation runs, and the route-change effect
    // would close the drawer in any case.
    SelnefenDrawer(
        currentFilter = currentFilter,
        onSelectFilter = { filter ->
            onFilterApply(filter)
            scope.launch { drawerState.close() }
        },
        onOpenSettings = {
            scope.launch { drawerState.close() }
            navController.navigate(Routes.SETTINGS)
        },
    )
}

/**
 * Hosts the note list. [pendingFilter] is the drawer's filter state; each new value is handed to
 * the list's view model.
 */
@Composable
private fun ListDestination(
    navController: NavHostController,
    pendingFilter: MutableState<NoteFilter>,
    repository: NoteRepository?,
    drawerState: DrawerState,
    scope: CoroutineScope,
) {
    // The view model belongs to the LIST back stack entry, so it outlives trips to the editor and
    // settings.
    val viewModel: NoteListViewModel = viewModel(factory = NoteListViewModel.factory(repository))
    val filter = pendingFilter.value
    // Runs on entry and on every filter change, including each return to the list, which hands the
    // same filter to setFilter again.
    LaunchedEffect(filter) { viewModel.setFilter(filter) }
    NoteListScreen(
        viewModel = viewModel,
        onOpenNote = { id -> navController.navigate(Routes.editor(id)) },
        onNewNote = { navController.navigate(Routes.editor(null)) },
        onOpenDrawer = { scope.launch { drawerState.open() } },
    )
}
