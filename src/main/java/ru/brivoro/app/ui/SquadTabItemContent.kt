/*
 * Renders one squad list row: it picks the user by index, flags the own row and passes the on-air
 * state to SquadUserRow.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.UserUi

@Composable
internal fun LazyItemScope.SquadTabItemContent(
    items: List<UserUi>,
    snap: Snapshot,
    accent: Color,
    onUserTap: (UserUi) -> Unit,
    onUserLong: (UserUi) -> Unit,
    index: Int,
) {
    val u = items[index]
    // A null myUser means no row is treated as the own row.
    val me = snap.myUser != null && u.userId == snap.myUser
    // Taps on the own row do nothing; tap and long-press callbacks only fire for other users.
    val openDm = remember(u, snap, onUserTap) { { if (u.userId != snap.myUser) onUserTap(u) } }
    val onAction = remember(u, snap, onUserLong) { { if (u.userId != snap.myUser) onUserLong(u) } }
    // The own row shows snap.voiceActive, and other rows show whether onAir contains their id.
    SquadUserRow(u, me, accent, openDm, onAction,
        if (u.userId == snap.myUser) snap.voiceActive else snap.onAir.contains(u.userId))
}
