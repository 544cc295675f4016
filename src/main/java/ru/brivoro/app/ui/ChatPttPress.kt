/*
 * Serves as a press handler: it marks the bar pressed and turns PTT on, then clears both in
 * finally when the press ends or is cancelled.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import ru.brivoro.app.core.CoreBridge

/** onPress для ChatPttBar: PTT включён, пока нажатие не отпущено. */
internal suspend fun PressGestureScope.chatPttPress(pressed: MutableState<Boolean>) {
    pressed.value = true
    CoreBridge.get().setPtt(true)
    try {
        awaitRelease()
    } finally {
        pressed.value = false
        CoreBridge.get().setPtt(false)
    }
}
