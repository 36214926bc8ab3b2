/*
 * Holds a newer build's version name, version code and raw built_at text.
 */
package space.tmpx.taltosbot.update

data class UpdateInfo(val version: String, val versionCode: Long, val builtAt: String)
