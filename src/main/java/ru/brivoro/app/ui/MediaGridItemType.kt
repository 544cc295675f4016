package ru.brivoro.app.ui

import ru.brivoro.app.core.ChatLineUi

/**
 * The lookup still throws for an index outside items, even though the result is always null.
 */
class MediaGridItemType(
    val items: List<ChatLineUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Return null so all items in a grid are treated as the same type.
        items[index]
        return null
    }
}
