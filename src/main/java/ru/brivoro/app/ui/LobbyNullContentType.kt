/*
 * Content-type function for lazy items that returns null for every item, so all items share one
 * type.
 */
package ru.brivoro.app.ui

internal object LobbyNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
