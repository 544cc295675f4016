/*
 * Maps a list index to a key built from the index and its item.
 */
package ru.brivoro.app.ui

class PublicServerKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
