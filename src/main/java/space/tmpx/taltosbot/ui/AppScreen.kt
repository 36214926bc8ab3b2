/*
 * Lists the app's four screens, each paired with its display title.
 */
package space.tmpx.taltosbot.ui

enum class AppScreen(val title: String) {
    CHAT("Conversation"), SESSIONS("Sessions"), SETTINGS("Settings"), LOGS("Logs")
}
