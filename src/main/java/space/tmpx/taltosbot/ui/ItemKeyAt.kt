/*
 * Adapts an item key function to index lookups over items.
 */
package space.tmpx.taltosbot.ui

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
