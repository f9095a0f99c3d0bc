package org.selnefen.compose

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.core.content.IntentCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.selnefen.compose.share.SharedIntentBuffer
import org.selnefen.compose.ui.editor.SharedImage
import org.selnefen.compose.ui.editor.readPickedAttachment

/**
 * The app's single activity. A [FragmentActivity], because the biometric prompt and the PIN entry
 * screen need one.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has already handed its share on; SelnefenApp consumes it once.
        if (savedInstanceState == null) readShare(intent)?.let(SharedIntentBuffer::put)

        val settingsRepository = (application as SelnefenApplication).container.settingsRepository
        lifecycleScope.launch {
            settingsRepository.userSettingsFlow.collect { settings ->
                // FLAG_SECURE blocks screenshots, screen recording and the recents thumbnail.
                if (settings.blockScreenshots) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }

        setContent { SelnefenApp() }
    }

    /** Text, subject and images of an ACTION_SEND / ACTION_SEND_MULTIPLE intent; null for any other. */
    private fun readShare(intent: Intent): SharedIntentBuffer.Payload? {
        val uris = when (intent.action) {
            Intent.ACTION_SEND ->
                listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            else -> return null
        }
        val images = uris.mapNotNull { uri ->
            val (bytes, name, mime) = readPickedAttachment(this, uri)
            bytes?.let { SharedImage(it, mime, name) }
        }
        return SharedIntentBuffer.Payload(
            text = intent.getStringExtra(Intent.EXTRA_TEXT),
            images = images,
            subject = intent.getStringExtra(Intent.EXTRA_SUBJECT),
        )
    }
}
