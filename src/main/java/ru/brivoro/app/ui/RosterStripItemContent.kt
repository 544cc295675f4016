/*
 * Renders one roster entry in a lazy list. It looks up the user at the given index and works out
 * whether that user is talking, is the local user, and is selected. It then passes these to
 * RosterAvatar together with the click handlers and an item animation modifier taken from the item
 * scope.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.UserUi

internal class RosterStripItemContent(
    private val items: List<UserUi>,
    private val snap: Snapshot,
    private val accent: Color,
    private val selectedNick: String?,
    private val pulse: State<Float>,
    private val onUser: (UserUi) -> Unit,
    private val onUserMenu: (UserUi) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index is the item index and must lie within items.
        val u = items[index]
        // The local user's talking state comes from local voice activity, others from the on-air set.
        val talking = if (u.userId == snap.myUser) snap.voiceActive
                else snap.onAir.contains(u.userId)
        val isMe = u.userId == snap.myUser
        // Selection matches on nickname rather than userId, and nothing is selected when
        // selectedNick is null. Each click handler is remembered, keyed on its callback and the
        // user, so recomposition reuses the same object until either of them changes.
        RosterAvatar(
            ui = u,
            isMe = isMe,
            onAir = talking,
            accent = accent,
            selected = selectedNick != null && u.nickname == selectedNick,
            pulse = pulse,
            onClick = remember(onUser, u) { RosterStripUserClick(onUser, u) },
            onLongClick = remember(onUserMenu, u) { RosterStripUserMenuClick(onUserMenu, u) },
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
