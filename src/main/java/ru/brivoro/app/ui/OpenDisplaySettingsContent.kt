/*
 * Shows a full-width tappable row with an icon, a label and a trailing arrow that opens the system
 * display settings. Nothing is reported back to the caller.
 */
package ru.brivoro.app.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.OpenDisplaySettingsContent(context: Context, accent: Color) {
    Row(
        Modifier.fillMaxWidth().tvFocusFrame(Gs.shapeCard)
            .clickable { runCatching { context.startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK)) } }
            .padding(Gs.sGroup),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.FormatSize, null, Modifier.size(20.dp), tint = accent)
        Spacer(Modifier.width(Gs.sGroup))
        // weight(1f) gives the label all leftover width, which pushes the arrow to the row's end.
        Text("Открыть настройки экрана", color = Gs.text, fontSize = Gs.textBody,
            modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp),
            tint = Gs.textDim)
    }
}
