/*
 * Maps a list index to the contentType of that index's item.
 */
package ru.brivoro.app.ui

private class RosterItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
