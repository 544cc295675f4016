package ru.brivoro.app.ui

/**
 * Turns an index into the key of the item at that index, so the index must be in range.
 */
class MapsItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
