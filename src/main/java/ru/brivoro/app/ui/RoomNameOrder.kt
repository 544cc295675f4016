/*
 * Sort key selector that orders rooms by their name string.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.RoomUi

internal val RoomNameOrder: (RoomUi) -> Comparable<*> = { it.name }
