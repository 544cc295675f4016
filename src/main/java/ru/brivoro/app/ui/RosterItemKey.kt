/*
 * Maps a list index to the key of that index's item.
 */
package ru.brivoro.app.ui

private class RosterItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
