package ru.brivoro.app.ui

import ru.brivoro.app.core.ChatLineUi

/**
 * Тип элемента LazyColumn (для переиспользования composition). Плоский список —
 * все узлы одного типа; значение не участвует.
 */
internal class CommentContentType(
    private val items: List<ChatLineUi>,
) : (Int) -> Any? {
    /**
     * Every row reports null, so all rows share one composition reuse pool.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
