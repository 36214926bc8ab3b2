package space.tmpx.taltosbot.ui

import space.tmpx.taltosbot.connection.ThreadInfo

/** Most recently accessed thread first, oldest last. */
class LastAccessedDescending : Comparator<ThreadInfo> {
    /**
     * Arguments are swapped for descending order; compareValues puts null first, so here threads
     * with no access time sort last.
     */
    override fun compare(a: ThreadInfo, b: ThreadInfo): Int =
        compareValues(b.lastAccessedAt, a.lastAccessedAt)
}
