package space.tmpx.taltosbot.update

import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import space.tmpx.taltosbot.BuildEnv
import space.tmpx.taltosbot.connection.ServerApi
import space.tmpx.taltosbot.ui.getStorage

const val APK_URL = "https://downloads.example/app.apk"
const val APK_SIDECAR_URL = "https://downloads.example/app.apk.json"

/** Storage key of a sidecar URL that replaces [APK_SIDECAR_URL] when set. */
const val KEY_SIDECAR_URL = "update_sidecar_url"

/**
 * The remote build is newer if its version code is higher, or if the codes are equal and it was
 * built later than this install.
 */
fun isNewer(remoteCode: Long, remoteBuiltAtMs: Long?, ownCode: Long, ownBuildEpochMs: Long): Boolean =
    remoteCode > ownCode || (remoteCode == ownCode && remoteBuiltAtMs != null && remoteBuiltAtMs > ownBuildEpochMs)

/**
 * Reads the sidecar next to the APK and returns its info if that build is newer than this install,
 * null otherwise. Throws if the sidecar has no version_code.
 */
suspend fun checkForUpdate(api: ServerApi): UpdateInfo? {
    // Any body that is not a JSON object throws ClassCastException here instead of returning null.
    val sidecarUrl = getStorage().getString(KEY_SIDECAR_URL)?.takeIf { it.isNotBlank() } ?: APK_SIDECAR_URL
    val meta = api.getJson(sidecarUrl) as JsonObject
    val remoteCode = (meta["version_code"] as? JsonPrimitive)?.longOrNull
        ?: error("Sidecar has no version_code")
    // A missing or null built_at becomes an empty string, which fails to parse below and yields no
    // build time.
    val builtRaw = (meta["built_at"] as? JsonPrimitive)?.contentOrNull.orEmpty()
    // An unparseable timestamp gives null, so equal version codes then never count as newer.
    val remoteBuiltMs = runCatching { Instant.parse(builtRaw).toEpochMilliseconds() }.getOrNull()
    // Without a version name the update is still offered, shown as "?".
    val remoteVersion = (meta["version"] as? JsonPrimitive)?.contentOrNull ?: "?"
    // Version code and build time (epoch ms) of this install.
    return if (isNewer(remoteCode, remoteBuiltMs, BuildEnv.VERSION_CODE.toLong(), BuildEnv.BUILD_EPOCH)) {
        // builtAt keeps the raw sidecar text, not the parsed instant.
        UpdateInfo(version = remoteVersion, versionCode = remoteCode, builtAt = builtRaw)
    } else {
        null
    }
}
