/*
 * Click handler that asks the view model to fetch the map's file, then stores the map in the
 * shared state that opens the viewer.
 */
package ru.brivoro.app.ui

import androidx.compose.runtime.MutableState
import ru.brivoro.app.GsViewModel

/** Запрашивает карту и открывает просмотрщик. */
internal class OpenMapAction(
    private val vm: GsViewModel,
    private val map: MapItem,
    private val openMap: MutableState<MapItem?>
) : () -> Unit {
    override fun invoke() {
        vm.fetchMap(map.fileId)
        openMap.value = map
    }
}
