/*
 * Maps a list position to a content type by applying contentType to that item.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.UserUi

internal class RosterStripContentTypeFn(
    private val contentType: (UserUi) -> Any?,
    private val items: List<UserUi>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
