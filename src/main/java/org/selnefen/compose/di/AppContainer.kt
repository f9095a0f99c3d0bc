package org.selnefen.compose.di

import android.content.Context
import io.objectbox.BoxStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.selnefen.compose.data.backup.BackupManager
import org.selnefen.compose.data.backup.CarnetImporter
import org.selnefen.compose.data.security.AesGcmFieldCipher
import org.selnefen.compose.data.security.EncryptionVerifier
import org.selnefen.compose.data.security.ObjectBoxKeyProvider
import org.selnefen.compose.data.security.SecurityManager
import org.selnefen.compose.data.settings.SettingsRepository
import org.selnefen.data.ObjectBoxStore
import org.selnefen.data.crypto.CipherHolder
import org.selnefen.data.crypto.NoteCryptoService
import org.selnefen.data.repository.NoteRepositoryImpl
import org.selnefen.domain.repository.NoteRepository

/**
 * Container de dépendances manuel.
 * Inclut les briques de sécurité : gestionnaire de verrouillage, holder de cipher, vérificateur de chiffrement.
 */
class AppContainer(context: Context) {
    /**
     * Holding the application context rather than the caller's keeps an Activity from being
     * retained for as long as the container lives.
     */
    private val appContext: Context = context.applicationContext

    /** Scope applicatif pour les coroutines qui doivent vivre plus longtemps que les Activity/ViewModel. */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val settingsRepository: SettingsRepository = SettingsRepository(appContext)
    val objectBoxKeyProvider: ObjectBoxKeyProvider = ObjectBoxKeyProvider(appContext)
    val securityManager: SecurityManager = SecurityManager(appContext, settingsRepository)

    val cipherHolder: CipherHolder = CipherHolder()

    val boxStore: BoxStore = ObjectBoxStore.init(appContext, null)

    init {
        // Si le chiffrement est déjà actif au démarrage (réglage persisté), on initialise le cipher
        // immédiatement pour que tout accès base soit chiffré dès le premier appel repository.
        val s = settingsRepository.snapshot()
        // The cipher is installed only when the setting is on and a key already exists. Otherwise
        // cipherHolder is left as constructed.
        if (s.isEncryptionActive && objectBoxKeyProvider.hasKeyBlocking()) {
            cipherHolder.cipher = AesGcmFieldCipher(objectBoxKeyProvider)
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so the repository and crypto service are
     * built only after the init block above has set the cipher.
     */
    val noteRepository: NoteRepository = NoteRepositoryImpl(boxStore, cipherHolder)

    val backupManager: BackupManager = BackupManager(appContext, noteRepository)

    /** Service d'import Carnet Android. */
    val carnetImporter: CarnetImporter = CarnetImporter(appContext, noteRepository)

    /** Service utilisé par EncryptionVerifier. */
    val noteCryptoService: NoteCryptoService = NoteCryptoService(boxStore, cipherHolder)

    val encryptionVerifier: EncryptionVerifier = EncryptionVerifier(noteCryptoService, appScope)

    /**
     * This block must stay last: checkNow() runs once every property above has been initialized.
     */
    init {
        // Vérification au démarrage.
        encryptionVerifier.checkNow()
    }
}
