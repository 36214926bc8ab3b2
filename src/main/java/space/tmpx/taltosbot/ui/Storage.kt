/*
 * Android side of the platform hooks: a SharedPreferences-backed key-value store, toasts and URL
 * opening, all using the application context held in AndroidStorage. setContext must run before
 * getStorage, because AndroidKeyValueStorage throws at construction when no context is set. The
 * toast and URL helpers instead return silently while the context is null.
 */
package space.tmpx.taltosbot.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

fun getStorage(): KeyValueStorage = AndroidKeyValueStorage()

/** Holds the application context for the storage, toasts and intents; set by MainActivity. */
@SuppressLint("StaticFieldLeak")
object AndroidStorage {
    var context: Context? = null
        private set

    fun setContext(context: Context) {
        // Keeping the application context rather than the caller's Activity stops the object from
        // holding a destroyed Activity.
        this.context = context.applicationContext
    }
}

/** [KeyValueStorage] on the app's SharedPreferences. */
class AndroidKeyValueStorage : KeyValueStorage {
    private val prefs = checkNotNull(AndroidStorage.context) { "Storage has no context yet" }
        .getSharedPreferences("taltosbot", Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun setString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}

fun showPlatformToast(message: String) {
    val ctx = AndroidStorage.context ?: return
    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
}

fun openUrl(url: String) {
    val ctx = AndroidStorage.context ?: return
    try {
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored application context is not an
        // Activity.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        showPlatformToast("No app can open $url")
    }
}

val platformDeviceName = "Taltosbot Android"
val platformVoiceSupported = true
val platformUpdateCheckSupported = true
