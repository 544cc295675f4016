/*
 * Builds a predicate keeping rooms whose parent equals this channel's id.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.ChannelUi
import ru.brivoro.app.core.RoomUi

internal fun ChannelRoomFilter(ch: ChannelUi): (RoomUi) -> Boolean =
    { it.parent == ch.id }
