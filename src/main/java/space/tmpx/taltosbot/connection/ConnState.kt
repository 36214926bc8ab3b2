/*
 * Three connection states: Disconnected, Connecting, which is still in progress, and Connected.
 */
package space.tmpx.taltosbot.connection

enum class ConnState { Disconnected, Connecting, Connected }
