/*
 * Binds one user to onUser so it can serve as a no-argument click handler.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.UserUi

internal class RosterStripUserClick(
    private val onUser: (UserUi) -> Unit,
    private val user: UserUi,
) : Function0<Unit> {
    override fun invoke() = onUser(user)
}
