/*
 * Adapts a two-argument key function into a lambda keyed by index alone.
 */
package ru.brivoro.app.ui

private fun itemKey(key: (Int, Any?) -> Any?, items: List<Any?>) = { i: Int -> key(i, items[i]) }
