/*
 * Click handler that stores its map in shared state, which the delete dialog reads.
 */
package ru.brivoro.app.ui

import androidx.compose.runtime.MutableState

/** Открывает диалог удаления для карты. */
internal class DeleteMapAction(
    private val map: MapItem,
    private val deleting: MutableState<MapItem?>
) : () -> Unit {
    override fun invoke() {
        deleting.value = map
    }
}
