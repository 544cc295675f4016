package ru.brivoro.app.ui

/** Функция по умолчанию для items(): для любого элемента возвращает null. */
object SquadPanelNullContentType : Function1<Any?, Nothing?> {
    /**
     * This returns null for every element, including null, and never reads the argument.
     */
    override fun invoke(it: Any?) = null
}
