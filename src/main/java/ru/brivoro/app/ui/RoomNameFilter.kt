/*
 * Builds a predicate that keeps every room when the filter is blank. Otherwise it keeps a room
 * when the channel name or the room name contains the filter text, ignoring case, so "ab" keeps
 * every room of "Labs".
 */
package ru.brivoro.app.ui

import androidx.compose.runtime.MutableState
import ru.brivoro.app.core.ChannelUi
import ru.brivoro.app.core.RoomUi

internal fun RoomNameFilter(ch: ChannelUi, filter: MutableState<String>): (RoomUi) -> Boolean = {
    filter.value.isBlank() ||
        ch.name.contains(filter.value, ignoreCase = true) ||
        it.name.contains(filter.value, ignoreCase = true)
}
