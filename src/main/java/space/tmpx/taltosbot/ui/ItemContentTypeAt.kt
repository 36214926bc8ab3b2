/*
 * Adapts an item content-type function to index lookups over items.
 */
package space.tmpx.taltosbot.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
