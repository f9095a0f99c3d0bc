package org.selnefen.compose

import android.app.Application
import org.selnefen.compose.data.security.SecurityManager
import org.selnefen.compose.di.AppContainer

/**
 * Application entry point.
 *
 * Builds one [AppContainer] for the whole process.
 */
class SelnefenApplication : Application() {

    /**
     * Set only in onCreate; reading it, or securityManager, before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    /**
     * Convenience accessor for the container's [SecurityManager].
     */
    val securityManager: SecurityManager get() = container.securityManager

    override fun onCreate() {
        super.onCreate()
        // Built after super.onCreate, so the container receives a fully created application.
        container = AppContainer(this)
        // Start the security layer as soon as the container exists.
        container.securityManager.start()
    }
}
