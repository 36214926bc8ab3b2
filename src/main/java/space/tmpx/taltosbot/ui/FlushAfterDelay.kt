package space.tmpx.taltosbot.ui

import kotlinx.coroutines.delay
import space.tmpx.taltosbot.connection.ConnState

/**
 * Flushes after [delayMs]. On failure, retries in 5 s while still connected.
 */
internal suspend fun AppController.flushAfterDelay(delayMs: Long) {
    delay(delayMs)
    val ok = flush()
    // Cleared before rescheduling so scheduleFlush sees no pending job.
    flushJob = null
    // A failed flush retries in 5 s only while connected; otherwise it waits for another trigger.
    if (!ok && connection.state.value == ConnState.Connected) scheduleFlush(AppController.FLUSH_RETRY_MS)
}
