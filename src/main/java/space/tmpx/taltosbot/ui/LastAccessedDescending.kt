package space.tmpx.taltosbot.ui

import space.tmpx.taltosbot.connection.ThreadInfo

/** Orders threads most recently accessed first. */
class LastAccessedDescending : Comparator<ThreadInfo> {
    /**
     * Swapping b and a gives descending order, newest first.
     */
    override fun compare(a: ThreadInfo, b: ThreadInfo) = b.lastAccessedAt.compareTo(a.lastAccessedAt)
}
