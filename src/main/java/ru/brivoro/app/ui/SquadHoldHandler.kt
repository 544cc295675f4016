/*
 * Sets the holding flag and starts the view model's hold on press, then clears both once the press
 * is released or cancelled.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

import ru.brivoro.app.GsViewModel

internal suspend fun PressGestureScope.squadPress(holding: MutableState<Boolean>, vm: GsViewModel) {
    holding.value = true
    vm.holdStart(true)
    try {
        awaitRelease()
    } finally {
        holding.value = false
        vm.holdStart(false)
    }
}
