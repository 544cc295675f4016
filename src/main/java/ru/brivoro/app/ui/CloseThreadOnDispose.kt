package ru.brivoro.app.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.brivoro.app.GsViewModel

/**
 * Закрывает открытую ветку комментариев при уходе из composition.
 */
internal class CloseThreadOnDispose(
    private val vm: GsViewModel,
) : androidx.compose.runtime.DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, closing the open thread.
     */
    override fun dispose() {
        vm.closeThread()
    }
}
