/*
 * Draws one row of a direct-message feed in a lazy list from an item index. It works out whether
 * the line was sent by the current account, finds an invite in the body and looks up the author's
 * display name in the snapshot. MessageAuthorRow wraps the row, and its content lambda passes the
 * width it supplies, plus the other values, to dmLineContent.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.DmLineUi
import ru.brivoro.app.core.Invite
import ru.brivoro.app.core.Snapshot

private class DmFeedItemContent(
    private val items: List<DmLineUi>,
    private val snap: Snapshot,
    private val peer: Long,
    private val accent: Long,
    private val vm: GsViewModel,
    private val fullscreenState: MutableState<ImageBitmap?>,
) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // With snap.myAcc known, the line is mine only if its sender matches it; with myAcc null,
        // any sender other than peer counts as mine, e.g. from=5, peer=7 gives true.
        val mine = snap.myAcc?.let { item.from == it } ?: (item.from != peer)
        // Keyed on the body, so the parse reruns only when the text changes.
        val inviteHit = remember(item.body) {
            // Takes the first space-separated word that Invite.parse accepts, or null if none
            // does.
            item.body.split(" ").firstNotNullOfOrNull { Invite.parse(it) }
        }
        val authorName = if (mine)
            // The literal names are fallbacks for when the snapshot holds no matching user or
            // peer.
            snap.users.firstOrNull { it.userId == snap.myUser }?.nickname ?: "Ты"
        else
            snap.dmPeers.firstOrNull { it.acc == peer }?.nick ?: "Собеседник"
        MessageAuthorRow(
            snap, authorName, item.from, mine,
            Modifier.padding(vertical = Gs.sTight),
        ) {
            dmLineContent(
                mine = mine,
                accent = accent,
                inviteHit = inviteHit,
                authorName = authorName,
                item = item,
                vm = vm,
                peer = peer,
                fullscreenState = fullscreenState,
                width = it,
            )
        }
    }
}
