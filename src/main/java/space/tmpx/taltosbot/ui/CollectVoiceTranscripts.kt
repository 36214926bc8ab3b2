package space.tmpx.taltosbot.ui

import kotlin.jvm.internal.Ref
import space.tmpx.taltosbot.connection.ThreadInfo
import space.tmpx.taltosbot.voice.VoiceSession

/**
 * Merges each voice transcript into the entries while [thread] is the current
 * thread, storing the resulting entry under that thread.
 */
internal suspend fun AppController.collectVoiceTranscripts(
    sessionRef: Ref.ObjectRef<VoiceSession>,
    thread: ThreadInfo,
) {
    // Collection lasts as long as the transcripts flow does.
    sessionRef.element.transcripts.collect { t ->
        if (currentThread?.id != thread.id) return@collect
        // Merged with the last entry when possible; a null result stores nothing. A fresh "v" id
        // is generated per transcript.
        mergeVoiceTranscript(entries.lastOrNull(), t, newId("v"), now())
            ?.let { putEntry(it, thread.id) }
    }
}
