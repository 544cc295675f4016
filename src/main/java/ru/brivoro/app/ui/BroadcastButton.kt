/*
 * Shows a video-camera icon button whose tint follows `Broadcast.mode`, and a dropdown whose items
 * depend on that mode. When no broadcast is running, the menu offers camera or screen starts.
 * Otherwise it offers stop, plus camera switching in camera mode only.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import ru.brivoro.app.broadcast.Broadcast
import ru.brivoro.app.broadcast.BroadcastMode

/** Трансляция из вида канала: камера, экран (со звуком приложений или без), смена камеры, стоп. */
@Composable
fun BroadcastButton(accent: Color) {
    // Collecting the mode as state makes the tint and the menu contents recompose whenever the
    // broadcast starts, stops or changes kind.
    val mode by Broadcast.mode.collectAsState(context = Dispatchers.Main)
    // Menu visibility is local; it is reset both by dismissal and by every item click.
    var menu by remember { mutableStateOf(false) }
    Box {
        // The icon is dim when idle and red in any other mode.
        GsIconButton(Icons.Outlined.Videocam, "Трансляция", if (mode == BroadcastMode.NONE) Gs.textDim else Gs.red) { menu = true }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = Gs.panel) {
            // A local composable lambda so that each entry closes the menu first and only then
            // runs its action.
            val item = @Composable { text: String, action: () -> Unit ->
                DropdownMenuItem(text = { Text(text, color = Gs.text) }, onClick = { menu = false; action() })
            }
            if (mode == BroadcastMode.NONE) {
                // The front or back choice is read from `Broadcast.cameraFront` at click time.
                item("С камеры") { Broadcast.onStartCamera(Broadcast.cameraFront.value) }
                // The Boolean selects screen capture without (false) or with (true) application
                // audio.
                item("Экран") { Broadcast.onStartScreen(false) }
                item("Экран со звуком приложений") { Broadcast.onStartScreen(true) }
            } else {
                // Only CAMERA mode adds the switch item; any other active mode gets stop alone.
                if (mode == BroadcastMode.CAMERA) item("Сменить камеру") { Broadcast.onSwitchCamera() }
                item("Остановить трансляцию") { Broadcast.onStop() }
            }
        }
    }
}
