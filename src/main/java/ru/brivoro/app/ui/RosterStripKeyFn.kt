/*
 * Maps a list position to an item key by applying key to the user at that position.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.UserUi

internal class RosterStripKeyFn(
    private val key: (UserUi) -> Any,
    private val items: List<UserUi>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
