package space.tmpx.taltosbot.llm

/** Token counts from one model call's `usageMetadata`. */
public data class CallUsage(
    val input: Long,
    val output: Long,
)
