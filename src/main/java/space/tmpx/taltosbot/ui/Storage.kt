package space.tmpx.taltosbot.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

fun getStorage(): KeyValueStorage = AndroidKeyValueStorage()

fun showPlatformToast(message: String) {
    // Without a stored context nothing can be shown, so the toast is silently dropped.
    val ctx = AndroidStorage.context ?: return
    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
}

fun openUrl(url: String) {
    val ctx = AndroidStorage.context ?: return
    try {
        // NEW_TASK is required because the context may not be an Activity.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        // Reported to the user instead of crashing when no handler exists for the URL.
        showPlatformToast("No app can open $url")
    }
}

val platformDeviceName = "Taltosbot Android"
val platformVoiceSupported = true
val platformUpdateCheckSupported = true
