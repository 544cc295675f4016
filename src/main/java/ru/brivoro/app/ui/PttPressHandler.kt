/*
 * Turns push-to-talk on in the core and marks the button pressed for as long as one press lasts.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

import ru.brivoro.app.core.CoreBridge

// ── Кнопка PTT ────────────────────────────────────────────────────────────────
internal suspend fun PressGestureScope.pttPress(pressed: MutableState<Boolean>) {
    pressed.value = true
    CoreBridge.get().setPtt(true)
    try {
        awaitRelease()
    } finally {
        pressed.value = false
        CoreBridge.get().setPtt(false)
    }
}
