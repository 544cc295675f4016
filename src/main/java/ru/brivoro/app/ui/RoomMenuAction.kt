/*
 * Builds a click handler that stores this room in roomMenu.
 */
package ru.brivoro.app.ui

import androidx.compose.runtime.MutableState
import ru.brivoro.app.core.RoomUi

internal fun RoomMenuAction(room: RoomUi, roomMenu: MutableState<RoomUi?>): () -> Unit =
    { roomMenu.value = room }
