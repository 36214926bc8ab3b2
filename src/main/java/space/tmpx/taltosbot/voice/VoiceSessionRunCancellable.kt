package space.tmpx.taltosbot.voice

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

// Runs [block] as a lazily started child that is registered in runningCalls
// under [toolLock]. Returns null when the call was already in the cancellation
// set on entry, or when the call was cancelled while this scope is still
// active. Other throwables propagate.
//
// The runningCalls cleanup runs in a NonCancellable withContext so it still
// happens when the surrounding scope is being cancelled.
internal suspend fun VoiceSession.runCancellableBody(
    callId: String,
    block: suspend () -> JsonObject,
): JsonObject? = coroutineScope {
    // Starting lazily keeps block from running before the call is registered or found in
    // cancelledCalls.
    val deferred = async(start = CoroutineStart.LAZY) { block() }
    val skipped = toolLock.withLock {
        // Checking and registering under one lock means a cancel arriving now either lands in
        // cancelledCalls or finds the deferred in runningCalls.
        if (cancelledCalls.remove(callId)) true else {
            runningCalls[callId] = deferred; false
        }
    }
    if (skipped) {
        // The lazy child never started, so cancelling it keeps coroutineScope from waiting on it.
        deferred.cancel()
        return@coroutineScope null
    }
    var result: JsonObject? = null
    var cleanupException: Throwable? = null
    try {
        result = deferred.await()
    } catch (e: CancellationException) {
        // The call itself was cancelled; only rethrow if this scope is cancelled too.
        try { ensureActive() } catch (t: Throwable) { cleanupException = t }
    } catch (t: Throwable) {
        cleanupException = t
    } finally {
        // Without NonCancellable, withLock would throw at once in a cancelled scope and leave a
        // stale entry in runningCalls.
        withContext(NonCancellable) {
            toolLock.withLock { runningCalls.remove(callId) }
        }
    }
    // Rethrown only after cleanup, so runningCalls never keeps the entry on failure.
    cleanupException?.let { throw it }
    result
}
