package space.tmpx.taltosbot.ui

/** Log severities, ordered least to most severe. */
enum class LogLevel(val label: String) {
    VERBOSE("Verbose"),
    DEBUG("Debug"),
    INFO("Info"),
    ERROR("Errors"),
}
