/*
 * Sort key is not-voice; false sorts before true, so voice rooms come first.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.RoomUi

internal val RoomVoiceOrder: (RoomUi) -> Comparable<*> = { !it.voice }
