/*
 * Saves and restores one Pairing as a JSON record under a single key of a KeyValueStorage. save
 * writes the token, deviceId and serverUrls, and load parses them back. load returns null for a
 * missing, blank, unparseable or incomplete record, so callers can treat all of those as unpaired.
 * clear removes the key, so the next load returns null.
 */
package space.tmpx.taltosbot.connection

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import space.tmpx.taltosbot.ui.KeyValueStorage

class PairingStore(private val storage: KeyValueStorage) {
    private companion object { const val KEY = "pairing" }

    /** The stored pairing, or null if unpaired (or the stored record is unparseable). */
    fun load(): Pairing? {
        val saved = storage.getString(KEY)
        if (saved.isNullOrBlank()) return null
        return try {
            val obj = Json.parseToJsonElement(saved).jsonObject
            val token = obj.str("token") ?: return null
            val urls = obj.strList("serverUrls")
            // A record without a deviceId still loads with an empty id, while an empty token or an
            // empty URL list counts as unpaired.
            if (token.isEmpty() || urls.isEmpty()) null else Pairing(token, obj.str("deviceId") ?: "", urls)
        } catch (e: Exception) {
            null // corrupt record — treat as unpaired
        }
    }

    /** Persist a completed pairing. */
    fun save(pairing: Pairing) {
        val rec = buildJsonObject {
            put("token", pairing.token); put("deviceId", pairing.deviceId)
            putJsonArray("serverUrls") { pairing.serverUrls.forEach { add(it) } }
        }
        storage.setString(KEY, rec.toString())
    }

    /** Forget the pairing. */
    fun clear() = storage.remove(KEY)
}
