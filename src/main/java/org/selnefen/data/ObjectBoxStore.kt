package org.selnefen.data

import android.content.Context
import io.objectbox.BoxStore
import org.selnefen.data.entity.MyObjectBox

/**
 * Singleton manager for the ObjectBox [BoxStore].
 * Call [init] once from the Application or Activity before any database access.
 */
object ObjectBoxStore {
    /**
     * Volatile lets the unlocked first reads in init and get see a store another thread published.
     */
    @Volatile
    private var instance: BoxStore? = null

    /**
     * Initialise the ObjectBox store. Safe to call multiple times — subsequent calls
     * return the existing store.
     *
     * [encryptionKey] is accepted but not used when building the store.
     */
    fun init(context: Context, encryptionKey: ByteArray? = null): BoxStore =
        instance ?: synchronized(this) {
            // Checked again under the lock so two racing first calls build only one store.
            instance ?: MyObjectBox.builder()
                .androidContext(context.applicationContext)
                .build()
                .also { store ->
                    instance = store
                }
        }

    /** Closes the store and clears the singleton. */
    fun reset() = synchronized(this) {
        instance?.close()
        // Cleared after closing so a later init builds a new store instead of returning the closed
        // one.
        instance = null
    }

    /**
     * Returns the active [BoxStore]. Throws if [init] was not called first.
     */
    fun get(): BoxStore = instance
        ?: error("ObjectBoxStore not initialised — call init(context) first")
}
