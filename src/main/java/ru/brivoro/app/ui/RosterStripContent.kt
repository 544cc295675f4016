/*
 * Packs the roster strip's inputs into one object that a lazy list can run as its content block.
 * Invoking it forwards every stored value, plus the LazyListScope it receives, to
 * rosterStripItems.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.UserUi

internal class RosterStripContent(
    private val items: List<UserUi>,
    private val snap: Snapshot,
    private val accent: Color,
    private val selectedNick: String?,
    private val pulse: State<Float>,
    private val onUser: (UserUi) -> Unit,
    private val onUserMenu: (UserUi) -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * p1 is the list scope supplied by the caller and is passed on as scope.
     */
    override fun invoke(p1: LazyListScope) = rosterStripItems(
            items = items,
            snap = snap,
            accent = accent,
            selectedNick = selectedNick,
            pulse = pulse,
            onUser = onUser,
            onUserMenu = onUserMenu,
            scope = p1,
        )
}
