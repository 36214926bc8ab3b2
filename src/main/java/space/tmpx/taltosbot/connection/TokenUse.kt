package space.tmpx.taltosbot.connection

/** Input and output token counts; both default to 0. */
data class TokenUse(
    val input: Long = 0,
    val output: Long = 0,
)
