package ru.brivoro.app.ui

/** Вызывает переданный key(it) по индексу списка участников группы. */
class SquadPanelItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * The index must lie within items. For standard lists, an index outside that range throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int) = key(items[index])
}
