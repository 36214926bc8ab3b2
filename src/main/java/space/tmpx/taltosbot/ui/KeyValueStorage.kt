/*
 * Declares persistence of string values by key: read, write and remove.
 */
package space.tmpx.taltosbot.ui

/**
 * String key/value persistence.
 */
interface KeyValueStorage {
    fun getString(key: String): String?
    fun setString(key: String, value: String)
    fun remove(key: String)
}
