/*
 * Wraps a key function over index and item as an index-only lambda.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.DmLineUi

private class DmFeedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<DmLineUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
