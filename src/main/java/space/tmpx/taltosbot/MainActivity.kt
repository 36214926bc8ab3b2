/*
 * Starts the app's Compose UI after preparing the window, the storage context and runtime
 * permissions. onCreate turns off system-window fitting, gives AndroidStorage the application
 * context before any UI is built, asks only for the permissions not yet granted, then sets App as
 * content straight away.
 */
package space.tmpx.taltosbot

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import space.tmpx.taltosbot.ui.AndroidStorage
import space.tmpx.taltosbot.ui.App

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Go edge-to-edge; the content handles the system-bar insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Give the UI's storage an application context.
        AndroidStorage.setContext(applicationContext)
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are
            // asked for RECORD_AUDIO alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.filter {
            ContextCompat.checkSelfPermission(this, it) !=
                PackageManager.PERMISSION_GRANTED
        }
        // If both are already granted, no request is made at all.
        if (needed.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toTypedArray(), 1)
        }
        // This runs without waiting for the permission answer, so App starts while permissions may
        // still be denied.
        setContent { App() }
    }
}
