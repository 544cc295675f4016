package ru.brivoro.app.ui

import ru.brivoro.app.core.ChatLineUi

/**
 * Ключ элемента LazyColumn — адаптер `(Int) -> Any`: вызывает `key` для индекса
 * и элемента списка на этом индексе.
 */
internal class CommentItemKey(
    private val key: (Int, ChatLineUi) -> Any,
    private val items: List<ChatLineUi>,
) : (Int) -> Any {
    /**
     * items is captured at construction, so index must be within that list's bounds.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
