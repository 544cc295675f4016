package ru.brivoro.app.ui

/** Вызывает переданный contentType(it) по индексу списка участников группы. */
class SquadPanelItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Null elements are passed to contentType as they are. An index outside items throws.
     */
    override fun invoke(it: Int) = contentType(items[it])
}
