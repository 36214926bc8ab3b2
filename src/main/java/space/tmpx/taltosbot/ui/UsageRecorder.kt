package space.tmpx.taltosbot.ui

import kotlin.jvm.internal.Ref
import space.tmpx.taltosbot.connection.ThreadInfo
import space.tmpx.taltosbot.llm.CallUsage

/**
 * Accumulates one turn's token usage and, while the thread is still current,
 * updates the controller's context token count with the call's input tokens.
 */
internal class UsageRecorder(
    private val controller: AppController,
    private val thread: ThreadInfo,
    private val tokensIn: Ref.LongRef,
    private val tokensOut: Ref.LongRef,
) : (CallUsage) -> Unit {
    override fun invoke(used: CallUsage) {
        // Totals add up across every call in the turn, shared through the refs.
        tokensIn.element += used.input
        tokensOut.element += used.output
        // Input tokens of the latest call replace the count rather than add to it, since each
        // call's input already covers the whole context.
        if (controller.currentThread?.id == thread.id) controller.contextTokens = used.input
    }
}
