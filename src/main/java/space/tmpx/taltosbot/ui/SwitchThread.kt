package space.tmpx.taltosbot.ui

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import space.tmpx.taltosbot.connection.ThreadInfo

/** Loads [thread] and shows it, once voice is stopped or the running turn has finished. With [resumeVoice], voice restarts with a note telling the model about the switch. */
internal suspend fun AppController.switchThread(
    thread: ThreadInfo,
    resumeVoice: Boolean,
    created: Boolean,
    turn: Job?,
) {
    val job = coroutineContext.job
    fun finish() {
        // Only the job still recorded as [loadJob] clears the loading flag, so a superseded switch
        // never hides a newer one's spinner.
        if (loadJob === job) threadLoading = false
    }
    try {
        // Voice is stopped before loading so the old session cannot speak over the switch;
        // otherwise the running turn finishes first.
        if (resumeVoice) stopVoice(null) else turn?.join()
        val got = connection.getThread(thread.id)
        showThread(
            got.thread, got.entries, got.memory,
            got.usage, got.pins, got.always, got.projectMemory,
        )
        threadsError = null
        if (resumeVoice) {
            // The note is phrased as a system message so the model announces the switch instead of
            // treating it as user speech.
            voiceSwitchNote =
                "[This is not the user speaking. The conversation just moved to " +
                (if (created) "a new thread" else "the thread") +
                " \"${got.thread.name}\". Tell the user in a few words, then wait.]"
            startVoice()
        }
        finish()
    } catch (e: CancellationException) {
        finish()
        throw e
    } catch (e: Throwable) {
        // Falls back to the exception itself when it has no message.
        threadsError = "Thread did not open: ${e.message ?: e}"
        finish()
    }
}
