/*
 * Builds a handler that joins the room's id without a password unless it is already the current
 * channel, and closes either way.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.RoomUi
import ru.brivoro.app.core.Snapshot

internal fun RoomJoinAction(room: RoomUi, snap: Snapshot, vm: GsViewModel, onClose: () -> Unit): () -> Unit = {
    if (room.id != snap.currentChannel) {
        vm.joinChannel(room.id, null); onClose()
    } else {
        onClose()
    }
}
