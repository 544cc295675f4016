/*
 * Maps a list index to the key of the user at that index.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.UserUi

internal class SquadTabItemKey(
    private val key: (UserUi) -> Long?,
    private val items: List<UserUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
