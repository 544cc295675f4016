/*
 * Shows an update banner whenever the updater reports an available version, and lets the user
 * start the download or put it off for the session. The composable observes two updater flows: the
 * available-version info and the download progress. A null progress means no download is running,
 * so the action buttons are shown. Otherwise a percentage and a progress bar replace them, and the
 * card stops reacting to clicks. Choosing "later" writes to the module-level postponed version,
 * which hides the banner until a newer version arrives or a download starts.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import ru.brivoro.app.core.Updater
import ru.brivoro.app.ui.Gs.extreme
import ru.brivoro.app.ui.Gs.panel
import ru.brivoro.app.ui.Gs.sGroup
import ru.brivoro.app.ui.Gs.sHalf
import ru.brivoro.app.ui.Gs.sStep
import ru.brivoro.app.ui.Gs.sTight
import ru.brivoro.app.ui.Gs.shapeCard
import ru.brivoro.app.ui.Gs.textDim
import ru.brivoro.app.ui.Gs.textMicro
import ru.brivoro.app.ui.Gs.textSmall

/** Версия, обновление до которой отложено на эту сессию. */
private var postponedVersion by mutableLongStateOf(0L)

@Composable
fun UpdateBanner(color: Color) {
    // Both flows are collected on the main dispatcher, so any emission triggers a recomposition of
    // this banner.
    val info by Updater.available.collectAsState(context = Dispatchers.Main)
    val progress by Updater.progress.collectAsState(context = Dispatchers.Main)
    val ctx = LocalContext.current
    // With no available update, the function returns before composing anything, so the banner
    // takes up no space.
    val latest = info ?: return
    // A running download keeps the banner visible even when it was postponed. Otherwise any
    // version at or below the postponed one is hidden, so postponing 5 hides 5 but a later 6 shows
    // again.
    if (progress == null && latest.version <= postponedVersion) return

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = sStep, vertical = sTight)
            .clip(shapeCard)
            .background(panel, shapeCard)
            .tvFocusFrame(shapeCard)
            .clickable(enabled = progress == null) {
                // The whole card starts the same download as the button, but only while progress
                // is null, so taps during a download are ignored.
                Updater.downloadAndInstall(ctx, latest)
            }
            .padding(sGroup)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Доступно обновление",
                    color = color,
                    fontSize = textSmall,
                    fontWeight = FontWeight.Black
                )
                // Notes appear only when they contain non-blank text, cut to two lines.
                if (latest.notes.isNotBlank()) {
                    Text(
                        latest.notes,
                        color = textDim,
                        fontSize = textMicro,
                        maxLines = 2,
                    )
                }
            }
            Spacer(Modifier.width(sGroup))
            if (progress == null) {
                Text(
                    "ОБНОВИТЬ",
                    Modifier.clip(shapeCard).background(color, shapeCard).tvFocusFrame(shapeCard)
                        .clickable { Updater.downloadAndInstall(ctx, latest) }
                        .padding(horizontal = sGroup, vertical = sStep),
                    color = extreme,
                    fontSize = textSmall,
                    fontWeight = FontWeight.Black,
                )
                // Because postponedVersion is snapshot state, setting it makes the check above
                // hide the banner on the next recomposition.
                Spacer(Modifier.width(sTight))
                Text(
                    "ПОЗЖЕ",
                    Modifier.clip(shapeCard).tvFocusFrame(shapeCard)
                        .clickable { postponedVersion = latest.version }
                        .padding(sStep),
                    color = textDim,
                    fontSize = textSmall,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                // Progress is a fraction and toInt truncates, so 0.374 shows as 37%. The non-null
                // assertion is needed because a delegated property cannot be smart-cast after the
                // null check.
                Text("${(progress!! * 100).toInt()}%", color = color, fontWeight = FontWeight.Bold)
            }
        }
        // The bar appears only during a download and takes the progress value read in this
        // composition.
        progress?.let { value ->
            LinearProgressIndicator(
                progress = { value },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = sHalf)
            )
        }
    }
}
