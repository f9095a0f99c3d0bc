package org.selnefen.compose.ui.drawer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import org.selnefen.compose.SelnefenApplication
import org.selnefen.domain.model.HashtagUsage
import org.selnefen.domain.repository.NoteRepository

/**
 * ViewModel du panneau latéral — expose la liste des hashtags récemment utilisés.
 */
class DrawerViewModel(
    repository: NoteRepository,
) : ViewModel() {

    /** Hashtags triés par date d'utilisation pour le tiroir. */
    val recentHashtags: StateFlow<List<HashtagUsage>> = repository
        .observeHashtagsByRecentUse()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = emptyList(),
        )

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast throws if the application class is not SelnefenApplication.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as SelnefenApplication
                DrawerViewModel(app.container.noteRepository)
            }
        }
    }
}
