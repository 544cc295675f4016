/*
 * A shared content-type function that returns null for every item, whatever the item is.
 */
package ru.brivoro.app.ui

internal object ChannelsPanelNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
