package ru.brivoro.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.brivoro.app.GsViewModel
import ru.brivoro.app.Notifications
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Snapshot

private val dmPhotoCache = ConcurrentHashMap<String, ImageBitmap>()

fun whenText(ts: Long): String {
    // Non-positive timestamps count as unknown and render as an empty string.
    if (ts <= 0) return ""
    val now = System.currentTimeMillis()
    return when {
        sameDay(ts, now) -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
        // 86_400_000 ms is 24 hours, so this matches any timestamp on the calendar day before
        // today.
        sameDay(ts, now - 86_400_000L) -> "вчера"
        else -> SimpleDateFormat("dd.MM", Locale.getDefault()).format(Date(ts))
    }
}

/** «в сети», «не в сети» либо «был(а) 14:05 / вчера / 03.07». */
fun lastSeenText(online: Boolean, lastSeen: Long): String = when {
    online -> "в сети"
    lastSeen <= 0 -> "не в сети"
    else -> "был(а) ${whenText(lastSeen)}"
}

/** Фото из лички; кеш общий на процесс и сбрасывается целиком при переполнении. */
@Composable
private fun rememberDmPhoto(model: GsViewModel, peer: Long, ts: Long): ImageBitmap? {
    // Each peer and timestamp pair identifies one photo, and a new key restarts the load.
    val key = "$peer/$ts"
    return produceState<ImageBitmap?>(
        initialValue = dmPhotoCache[key], key1 = key
    ) {
        // A cache hit was already supplied as initialValue, so the load is skipped.
        if (value != null) return@produceState
        val bmp = withContext(Dispatchers.IO) { loadDmPhoto(model, peer, ts) }
        if (bmp != null) {
            // The cache is cleared whenever it already holds more than 24 entries, so it never
            // grows past 25. A failed load (null) is never stored, so it is retried next time.
            if (dmPhotoCache.size > 24) dmPhotoCache.clear()
            dmPhotoCache[key] = bmp
            value = bmp
        }
    }.value
}

/**
 * Лента личной переписки с [peer]: автоскролл к низу, отметка прочитанного
 * и просмотр фото на весь экран.
 */
@Composable
fun DmFeed(snapshot: Snapshot, model: GsViewModel, peer: Long, ts: Long, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val lines = snapshot.dms[peer].orEmpty()
    var photoView by remember { mutableStateOf<ImageBitmap?>(null) }

    // Открыли диалог — фокус на этом peer, отмечаем прочитанным, убираем его уведомление и
    // запрашиваем историю. Пока диалог открыт, фокус следует за жизненным циклом процесса;
    // при выходе — наблюдатель снимается, фокус сбрасывается.
    DisposableEffect(peer) {
        val core = CoreBridge.get()
        fun enter() {
            core.setActiveDm(peer.toULong())
            model.dmRead(peer)
            NotificationManagerCompat.from(context).cancel(Notifications.notifId(peer))
        }
        // Focus is set right away, and again on every process onStart, so returning from
        // background marks the dialog read again.
        enter()
        model.requestDmHistory(peer)
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val watcher = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                enter()
            }

            // While the whole process is in background, no dialog keeps focus.
            override fun onStop(owner: LifecycleOwner) {
                core.setActiveDm(null)
            }
        }
        lifecycle.addObserver(watcher)
        // Both the observer and the focus are cleared, so a closed dialog never stays active.
        onDispose { lifecycle.removeObserver(watcher); core.setActiveDm(null) }
    }

    // Автоскролл: при первом входе в диалог — мгновенно к низу; дальше — за новым сообщением,
    // но только если стоишь у низа (иначе читаешь историю, не дёргаем). Затем отмечаем
    // прочитанным и гасим уведомление.
    val dmOpened = remember(peer) { mutableStateOf(false) }
    // Only a change in message count reruns this, not edits to existing lines.
    LaunchedEffect(peer, lines.size) {
        if (lines.isNotEmpty()) {
            if (!dmOpened.value) {
                dmOpened.value = true
                // The first non-empty list jumps instantly instead of animating through the
                // history.
                listState.scrollToItem(lines.size - 1)
            } else {
                val li = listState.layoutInfo
                // With nothing laid out yet, index 0 is assumed. Following new messages happens
                // only when one of the last three items is visible. For example, with 50 items,
                // index 47 or later scrolls.
                val lastVisible = li.visibleItemsInfo.lastOrNull()?.index ?: 0
                if (lastVisible >= li.totalItemsCount - 3) listState.animateScrollToItem(lines.size - 1)
            }
            model.dmRead(peer)
            NotificationManagerCompat.from(context).cancel(Notifications.notifId(peer))
        }
    }

    // Стабильные ключи элементов по времени и отправителю.
    val keys = remember(lines) { stableKeys(lines) { "${it.ts}:${it.from}" } }
    Box(modifier, contentAlignment = Alignment.TopStart) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = Gs.sGroup), state = listState) {
        // Ключ стабильный (ts+from); если его нет — запасной по индексу.
        itemsIndexed(lines, key = { i, _ -> keys.getOrElse(i) { "dm$i" } }) { i, l ->
            val outRun = isOwnRun(lines, snapshot, i)
            // Под последним сообщением своей цепочки — статус доставки.
            val last = outRun && statusAfterRun(lines, snapshot, i, l.ts)
            PmBubble(
                from = l.from, time = if (isFirstOfTsCluster(lines, i)) whenText(l.ts) else "",
                body = l.body, mine = l.from == snapshot.meId,
                read = l.read, last = last, status = l.status, att = l.att,
                tsRaw = l.ts, me = snapshot.meId, onMsgAction = model::msgAction,
                followsPrev = i > 0 && sameTsCluster(lines, i),
                seen = l.ts <= ts,
                model = model ,
                onPhoto = { photoView = it }
            )
        }
    }
        if (lines.isEmpty()) {
            // Пустая личка — подпись по центру.
            Text(GsStrings.dmEmpty, Modifier.align(Alignment.Center), color = Gs.textDim, fontSize = Gs.textSmall)
        }
    }

    // Фото лички на весь экран; тап или закрытие диалога скрывает его.
    photoView?.let { bmp ->
        Dialog(onDismissRequest = { photoView = null }) {
            Box(
                Modifier.fillMaxSize().background(Gs.extreme).clickable { photoView = null },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    bmp, contentDescription = "фото",
                    modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit
                )
            }
        }
    }
}
