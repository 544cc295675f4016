/*
 * Maps a list index to the content type of the item at that position. An index outside the list
 * throws.
 */
package ru.brivoro.app.ui

internal class ChannelsPanelItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
