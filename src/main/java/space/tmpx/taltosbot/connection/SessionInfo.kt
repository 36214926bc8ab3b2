package space.tmpx.taltosbot.connection

/**
 * Сведения о сессии проекта: статус, tmux-сессия и необязательный адрес.
 */
data class SessionInfo(val project: String, val status: String, val tmux: String, val url: String?)
