package org.selnefen.compose

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.selnefen.compose.data.security.keyDataStore
import org.selnefen.compose.data.security.pinDataStore
import org.selnefen.compose.data.settings.dataStore
import org.selnefen.compose.di.AppContainer
import org.selnefen.stubs.AndroidKeyStoreStub

/**
 * Starts the real [MainActivity] for each test. The ObjectBox store and the DataStores are process
 * singletons that outlive one test in the shared Robolectric sandbox, so they are wiped after each
 * test, once the activity is gone. Tests must not change the sandbox (SDK, looper or graphics mode):
 * ObjectBox's native library loads into one class loader only.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    init {
        AndroidKeyStoreStub.install()
    }

    @get:Rule(order = 0)
    val wipe = WipeStores()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    val container: AppContainer
        get() = (app.activity.application as SelnefenApplication).container
}

/**
 * Wipes the process-wide ObjectBox store and DataStores after a test; for tests that launch the
 * activity themselves instead of extending [AppTest].
 */
class WipeStores : ExternalResource() {
    override fun after() {
        val app = RuntimeEnvironment.getApplication() as SelnefenApplication
        // Box by box, in ordinary write transactions: flows of the closed activity may still read.
        app.container.boxStore.run { allEntityClasses.forEach { boxFor(it).removeAll() } }
        runBlocking {
            listOf(app.dataStore, app.pinDataStore, app.keyDataStore).forEach { it.edit { p -> p.clear() } }
        }
    }
}
