/*
 * Turns a per-user content-type function into a lookup by list index into items.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.UserUi

internal class SquadTabContentType(
    private val contentType: (UserUi) -> Any?,
    private val items: List<UserUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
