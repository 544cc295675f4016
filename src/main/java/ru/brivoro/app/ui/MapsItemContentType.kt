package ru.brivoro.app.ui

/**
 * Turns an index into the content type of the item at that index, so the index must be in range.
 */
class MapsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
