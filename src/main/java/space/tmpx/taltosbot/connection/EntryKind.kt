/*
 * String tags for Entry.kind, since Entry stores its kind as a plain String.
 */
package space.tmpx.taltosbot.connection

object EntryKind {
    const val USER = "user"
    const val MODEL = "model"
    const val TOOL = "tool"
    const val SYSTEM = "system"
    const val MARKER = "marker"
    const val AGENT = "agent"
}
