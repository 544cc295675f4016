/*
 * Adapts an item-aware key function to the index-only key lambda that a lazy grid accepts.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.ChatLineUi

class MediaGridItemKey(
    val key: (index: Int, item: ChatLineUi) -> Any,
    val items: List<ChatLineUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
