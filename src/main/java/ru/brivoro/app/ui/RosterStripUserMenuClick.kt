/*
 * Binds one user to onUserMenu so it can serve as a no-argument long-click handler.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.UserUi

internal class RosterStripUserMenuClick(
    private val onUserMenu: (UserUi) -> Unit,
    private val user: UserUi,
) : Function0<Unit> {
    override fun invoke() = onUserMenu(user)
}
