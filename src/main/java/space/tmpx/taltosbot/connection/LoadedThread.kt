package space.tmpx.taltosbot.connection

/**
 * A loaded thread: its metadata, the entries, the current compacted memory
 * (if any), and the token use.
 */
data class LoadedThread(
    val thread: ThreadInfo,
    val entries: List<Entry>,
    val memory: ThreadMemory?,
    val usage: TokenUse,
    /** The thread's pinned images. */
    val pins: Pins = Pins(),
    /** The always-pinned images. */
    val always: Pins = Pins(),
    /** The thread's project memory, if any. */
    val projectMemory: ProjectMemory? = null
)
