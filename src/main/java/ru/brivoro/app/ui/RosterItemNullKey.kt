/*
 * A key function that returns null for every item.
 */
package ru.brivoro.app.ui

private object RosterItemNullKey : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
