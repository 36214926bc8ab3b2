/*
 * Pairs a code with a list of URLs; equality compares both, including the order of the URLs.
 */
package space.tmpx.taltosbot.connection

data class ConnectString(val code: String, val urls: List<String>)
