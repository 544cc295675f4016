/*
 * Renders live video streams held in a SnapshotStateMap keyed by user id in three layouts: a tile
 * grid above chat, a full-screen landscape grid, and a modal full-screen viewer. Every layout
 * draws frames through StreamVideo, which hosts a StreamTextureView and falls back to a Compose
 * Image when VideoDecoders reports surface rendering off for that user. Nicknames come from
 * streamNick, and per-user resolution, fps and loss come from VideoDecoders.statsFor. Volume and
 * mute live in maps owned by the caller; StreamAudioControls writes to them. Each layout wraps the
 * video in key(user), so a view stays with its user.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import ru.brivoro.app.broadcast.VideoDecoders
import ru.brivoro.app.core.Snapshot

// ---------------- Экран видео: плитки стримов и полноэкранный просмотр. ----------------
fun streamNick(snap: Snapshot, uid: Long): String =
    snap.users.find { it.userId == uid }?.nickname
        ?: "${LexiconCache.get(snap.currentTheme).member} #$uid"

/**
 * The factory sets user and prio only once, when the view is created. The update block then calls
 * rebind, setAlpha and refreshTransform on every recomposition, so a changed uid, prio, rot or
 * alpha reaches an existing view. The alpha is applied both to the view and to the fallback Image.
 */
@Composable
fun StreamVideo(uid: Long, rot: Int, prio: Int, bitmap: ImageBitmap?,
                modifier: Modifier = Modifier, alpha: Float = 1f) {
    // Кадры выводит StreamTextureView; при каждой перекомпозиции он перепривязывается
    // к пользователю и получает альфу и поворот (четверть оборота, rot and 3).
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The AndroidView fills the Box and sits beneath the fallback Image, which is drawn after
        // it.
        AndroidView(
            factory = { ctx ->
                StreamTextureView(ctx).apply { user = uid; this.prio = prio }
            },
            modifier = Modifier.fillMaxSize(),
            update = { tv ->
                tv.rebind(uid, prio)
                tv.setAlpha(alpha)
                tv.rotQ = rot and 3
                tv.refreshTransform()
            },
        )
        // Запасной вывод кадра через Compose Image, когда VideoDecoders.isSurfaceRendering для
        // этого пользователя выключен.
        if (bitmap != null && !VideoDecoders.isSurfaceRendering(uid)) {
            // Поворот кадра на rot четвертей оборота.
            val q = rot and 3
            // rotationZ takes whole quarter turns, for example rot = 6 gives q = 2 and 180°, and
            // rot = -1 gives q = 3 and 270°. ContentScale.Fit keeps the frame's aspect ratio.
            Image(bitmap = bitmap, contentDescription = null,
                modifier = Modifier.fillMaxSize().graphicsLayer { rotationZ = q * 90f },
                contentScale = ContentScale.Fit, alpha = alpha)
        }
    }
}

/** Полупрозрачная плашка с ником стрима для плитки. */
@Composable
fun StreamBadge(snap: Snapshot, uid: Long, accent: Color, modifier: Modifier = Modifier) {
    // The first padding is an outer margin around the plate and the second is an inner inset. The
    // background sits between them, so only the inner area is tinted.
    Row(modifier.padding(Gs.sHalf)
        .background(Gs.extreme.copy(alpha = 0.72f), Gs.shapeTight)
        .padding(horizontal = Gs.sStep, vertical = Gs.sHair),
        verticalAlignment = Alignment.CenterVertically) {
        // Appends a "(you)" suffix only when uid matches the local user in the snapshot.
        Text(streamNick(snap, uid) + (if (uid == snap.myUser) " (ты)" else ""),
            color = accent, fontSize = Gs.textMicro, fontWeight = FontWeight.Bold)
        // Для чужих стримов показываем разрешение, fps и потери пакетов;
        // для своего стрима статистику не показываем.
        if (uid != snap.myUser) {
            // If statsFor returns null, for example before any frame has been decoded, nothing
            // follows the nickname.
            VideoDecoders.statsFor(uid)?.let { st ->
                Spacer(Modifier.width(Gs.sHalf))
                // The loss threshold is strict. With loss = 11 the text turns red and gains the
                // loss segment; with loss = 10 it stays dim and shows only resolution and fps.
                Text("${st.width}×${st.height} · ${st.fps} к/с" +
                    if (st.loss > 10) " · потери ${st.loss}%" else "",
                    color = if (st.loss > 10) Gs.red else Gs.textDim,
                    fontSize = Gs.textMicro)
            }
        }
    }
}

/** Сетка плиток стримов. Тап по плитке вызывает onTap с id пользователя. На DPAD
 *  каждая плитка фокусируема, фокус отмечается рамкой. */
@Composable
fun StreamsAboveChat(streams: SnapshotStateMap<Long, LiveStream>, snap: Snapshot, accent: Color,
                     modifier: Modifier = Modifier, onTap: (Long) -> Unit) {
    // Sorting by user id fixes the tile order whatever order the map iterates in.
    val list = streams.values.sortedBy { it.user }
    // With no streams nothing at all is emitted, so the caller's layout gets no empty box.
    if (list.isEmpty()) return
    // ≤3 стримов: каждый полоса всю ширину; 4+ 2 плитки в ряду.
    val cols = if (list.size <= 3) 1 else 2
    // Ряды делят высоту поровну; недостающие плитки в ряду заполняются Spacer'ами.
    Column(modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // chunked splits the sorted list into rows, for example 5 streams with cols = 2 give rows
        // of 2, 2 and 1.
        for (row in list.chunked(cols)) {
            // weight(1f) on every row splits the Column height evenly between rows.
            Row(modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                for (s in row) {
                    // Each tile needs its own interaction source so that clickable reports focus
                    // changes to this tile only.
                    val interaction = remember { MutableInteractionSource() }
                    val focused by interaction.collectIsFocusedAsState()
                    // Рамка в 3 dp отмечает плитку в фокусе.
                    val indication = LocalIndication.current
                    // When the tile is unfocused the border width is 0.dp, so the layout stays the
                    // same and only the stroke appears.
                    Box(modifier = Modifier.weight(1f).fillMaxSize()
                        .background(Gs.extreme)
                        .border(width = if (focused) 3.dp else 0.dp,
                            color = if (focused) Gs.khaki else Color.Transparent)
                        .clickable(interactionSource = interaction,
                            indication = indication) { onTap(s.user) },
                        contentAlignment = Alignment.TopStart) {
                        // key(s.user) ties this StreamVideo and its AndroidView to the user, so
                        // when the sorted list shifts the view moves with its user and is not
                        // rebound to a neighbour.
                        key(s.user) {
                            StreamVideo(s.user, s.rot, prio = 1, bitmap = s.frame,
                                modifier = Modifier.fillMaxSize())
                        }
                        // The badge is declared after the video, so it draws on top of it.
                        StreamBadge(snap, s.user, accent, modifier = Modifier.align(Alignment.TopStart))
                    }
                }
                // Pads a short last row, so its tiles keep the same width as tiles in full rows;
                // for full rows this repeats zero times.
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Плитки стримов в альбомной ориентации на весь экран: один стрим на всю
 *  ширину, при нескольких по две плитки в ряду. */
@Composable
fun LandscapeStreams(streams: SnapshotStateMap<Long, LiveStream>, snap: Snapshot, accent: Color,
                     onTap: (Long) -> Unit) {
    // There is no early return for an empty map: the Column still fills the screen with the
    // background colour and has no rows.
    val list = streams.values.sortedBy { it.user }
    // One column only for zero or one stream. Two streams share a single row, and three give rows
    // of 2 and 1.
    val cols = if (list.size <= 1) 1 else 2
    Column(modifier = Modifier.fillMaxSize().background(Gs.extreme),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (row in list.chunked(cols)) {
            Row(modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                for (s in row) {
                    // These tiles use a plain clickable with no focus border.
                    Box(modifier = Modifier.weight(1f).fillMaxSize().clickable { onTap(s.user) },
                        contentAlignment = Alignment.TopStart) {
                        key(s.user) {
                            StreamVideo(s.user, s.rot, prio = 1, bitmap = s.frame,
                                modifier = Modifier.fillMaxSize())
                        }
                        StreamBadge(snap, s.user, accent,
                            modifier = Modifier.align(Alignment.TopStart))
                    }
                }
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Локальный аудио-контрол для одного стрима: ползунок громкости + mute-тумблер,
 *  выровненные по центру по вертикали. Значения пишутся в `volumes` и `muted`.
 *
 *  `showSlider` = false оставляет только кнопку mute; при выключенном звуке
 *  ползунок тоже скрыт. */
@Composable
fun StreamAudioControls(uid: Long, accent: Color,
                        volumes: SnapshotStateMap<Long, Float>,
                        muted: SnapshotStateMap<Long, Boolean>,
                        showSlider: Boolean = true) {
    // A missing map entry counts as not muted.
    val isMuted = muted[uid] == true
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (!isMuted && showSlider) {
            // A user with no stored volume starts at 1f, the middle of the 0–2 range.
            val v = volumes[uid] ?: 1f
            // Each drag writes straight into the shared map. Hiding the slider while muted leaves
            // the stored volume in place, so unmuting shows the same value.
            Slider(value = v,
                onValueChange = { volumes[uid] = it },
                modifier = Modifier.width(110.dp),
                valueRange = 0f..2f) // до 2.0x
        }
        // The toggle writes the negation of the value read at composition, so the first tap on a
        // missing entry stores true.
        IconButton(onClick = { muted[uid] = !isMuted }) {
            Icon(if (isMuted) Icons.AutoMirrored.Outlined.VolumeOff else Icons.AutoMirrored.Outlined.VolumeUp,
                contentDescription = "Звук трансляции вкл/выкл",
                tint = if (isMuted) Gs.red else accent)
        }
    }
}

/** Полноэкранный просмотр стрима в модальном диалоге; стрим запрашивается с `prio = 2`.
 *  Если стрима больше нет, сразу вызывается onClose.
 *
 *  Тап переключает overlay с ником, статистикой, аудио-контролами и кнопкой
 *  закрытия. Overlay скрывается через 3 с. */
@Composable
fun FullscreenStream(uid: Long, streams: SnapshotStateMap<Long, LiveStream>, snap: Snapshot,
                     accent: Color,
                     volumes: SnapshotStateMap<Long, Float>,
                     muted: SnapshotStateMap<Long, Boolean>,
                     onClose: () -> Unit) {
    // When the stream is gone, onClose is called during composition and nothing is drawn. This
    // happens again on every recomposition that still finds no stream.
    val s = streams[uid] ?: run { onClose(); return }
    // The overlay is visible when the viewer opens, so the first three-second timer starts at
    // once.
    var showOverlay by remember { mutableStateOf(true) }
    // Auto-hide the overlay after 3s; the timer restarts whenever the overlay is toggled.
    LaunchedEffect(showOverlay) {
        if (showOverlay) {
            // If showOverlay changes during the delay, the effect is cancelled before it can reset
            // the flag. When the flag is false the effect does nothing.
            delay(3000)
            showOverlay = false
        }
    }
    // usePlatformDefaultWidth = false lets the dialog content take the full screen width. Back or
    // an outside tap goes to onClose through onDismissRequest.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(dismissOnClickOutside = true,
            usePlatformDefaultWidth = false),
    ) {
        // Any tap on the video area toggles the overlay, and showing it again restarts the hide
        // timer.
        Box(Modifier.fillMaxSize().background(Gs.extreme)
            .clickable { showOverlay = !showOverlay },
            contentAlignment = Alignment.Center) {
            key(uid) {
                // Uses prio = 2, while grid tiles use prio = 1, with the same uid, rotation and
                // fallback frame as the tile.
                StreamVideo(uid, s.rot, prio = 2, bitmap = s.frame, modifier = Modifier.fillMaxSize())
            }
            if (showOverlay) {
                Row(Modifier.align(Alignment.TopStart).padding(Gs.sGroup)
                    .background(Gs.panel.copy(alpha = 0.85f),
                        Gs.shapeCard)
                    .padding(horizontal = Gs.sStep, vertical = Gs.sHair),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(streamNick(snap, uid),
                        color = accent, fontSize = Gs.textSmall, fontWeight = FontWeight.Black)
                    // For the local user's own stream the bar shows only the nickname, with no
                    // stats and no audio controls.
                    if (uid != snap.myUser) {
                        // live resolution + fps + loss pip рядом с именем в верхней полосе.
                        VideoDecoders.statsFor(uid)?.let { st ->
                            Spacer(Modifier.width(Gs.sHalf))
                            Text("${st.width}×${st.height} · ${st.fps} к/с" +
                                if (st.loss > 10) " · потери ${st.loss}%" else "",
                                color = if (st.loss > 10) Gs.red else Gs.textDim,
                                fontSize = Gs.textMicro)
                        }
                        Spacer(Modifier.width(Gs.sHalf))
                        // Called with the default showSlider = true, so the volume slider is shown
                        // unless the stream is muted.
                        StreamAudioControls(uid, accent, volumes, muted)
                    }
                }
                // The close button exists only while the overlay is visible; when it is hidden,
                // the dialog is closed through dismiss.
                IconButton(onClick = onClose,
                    modifier = Modifier.align(Alignment.TopEnd).padding(Gs.sHalf)) {
                    Icon(Icons.Outlined.Close, contentDescription = null)
                }
            }
        }
    }
}
