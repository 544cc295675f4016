/*
 * Turns a list index into the key computed for that item.
 */
package ru.brivoro.app.ui

internal class LanServerKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws from List.get.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
