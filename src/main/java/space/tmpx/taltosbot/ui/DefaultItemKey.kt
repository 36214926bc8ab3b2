/*
 * Maps every item, null included, to a null key.
 */
package space.tmpx.taltosbot.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
