/*
 * Click handler that stores its map in shared state, which the rename dialog reads.
 */
package ru.brivoro.app.ui

import androidx.compose.runtime.MutableState

/** Открывает диалог переименования для карты. */
internal class RenameMapAction(
    private val map: MapItem,
    private val renaming: MutableState<MapItem?>
) : () -> Unit {
    override fun invoke() {
        renaming.value = map
    }
}
