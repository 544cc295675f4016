package ru.brivoro.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.LifecycleOwner
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.broadcast.GsDiag
import ru.brivoro.app.broadcast.VideoDecoders
import ru.brivoro.app.core.CoreBridge

/**
 * Качает входящие видеокадры из ядра, декодирует и обновляет плитки. Когда очередь пуста,
 * пишет сводку по фоновым пропускам, чистит кэш обёрток и отправляет срочные запросы IDR.
 */
internal suspend fun videoFramePump(
    resumedNow: Boolean,
    streams: SnapshotStateMap<Long, LiveStream>,
    frameWrap: HashMap<Long, Pair<Bitmap, ImageBitmap>>,
    lifecycleOwner: LifecycleOwner,
    vm: GsViewModel,
    vqSent: ConcurrentHashMap<Long, Pair<Int, Long>>,
    bgDropped: MutableIntState,
    wasBackground: MutableState<Boolean>,
    lastBgDiagMs: MutableState<Long>,
) {
    while (true) {
        // This drains every queued frame in one pass. The loop ends only when pollVideoFrame
        // returns null.
        val f = CoreBridge.get().pollVideoFrame() ?: break
        val user = f.user.toLong()
        if (!resumedNow) {
            // Фоновый режим: кадры не декодируем, плитке оставляем последний кадр
            // и считаем выброшенные кадры.
            val cur = streams[user]?.frame
            // The old image is kept, but the rotation still comes from the newest frame.
            putStream(streams, user, cur, f.rot.toInt())
            bgDropped.intValue++
            continue
        }
        val bmp = VideoDecoders.decode(user, f.codec.toInt(), f.key, f.seq, f.jpeg)
        // asImageBitmap() создаёт новый объект при каждом вызове. Если декодер вернул тот же
        // Bitmap, переиспользуем прошлый ImageBitmap. Нет нового кадра — держим прежний.
        val img = when {
            bmp == null -> streams[user]?.frame
            else -> {
                val last = frameWrap[user]
                // This is an identity check (===), not equality. Only the very same Bitmap object
                // reuses the stored wrapper.
                if (last != null && last.first === bmp) last.second
                else bmp.asImageBitmap().also { frameWrap[user] = bmp to it }
            }
        }
        putStream(streams, user, img, f.rot.toInt())
    }
    if (!resumedNow) {
        wasBackground.value = true
    } else if (wasBackground.value) {
        wasBackground.value = false
        streams.keys.forEach { VideoDecoders.urgentIdr.add(it) }
    } else {
        wasBackground.value = false
    }
    // Периодическая сводка по фоновому тротлингу (не чаще раза в минуту, только если были пропуски).
    if (bgDropped.intValue > 0) {
        val now = System.currentTimeMillis()
        // Example: with lastBgDiagMs at 10_000, a pass at 65_000 writes nothing and keeps
        // counting, and a pass at 70_000 writes the summary.
        if (now - lastBgDiagMs.value >= 60_000L) {
            lastBgDiagMs.value = now
            GsDiag.lines.add(
                "ТЕЛ-ПРИЁМ-ФОН: ${bgDropped.intValue} кадров осушено без декода " +
                    "(lifecycle=${lifecycleOwner.lifecycle.currentState})",
            )
            // The counter resets only when a summary is written, so drops inside the window go
            // into the next one.
            bgDropped.intValue = 0
        }
    }
    VideoDecoders.prune()
    // This drops wrappers, and their Bitmap references, for users no longer in streams. It runs
    // only while frameWrap holds more entries.
    if (frameWrap.size > streams.size) frameWrap.keys.retainAll(streams.keys)   // не текут
    // Срочные запросы ключевого кадра: force-запрос качества с последним отправленным уровнем (по умолчанию 1).
    while (true) {
        // The IDRs queued by the foreground switch above are sent in this same call.
        val u = VideoDecoders.urgentIdr.poll() ?: break
        vm.requestVideoQuality(u, vqSent[u]?.first ?: 1, true)
    }
}

/** Стрим участника для плиток: последний кадр (или null), поворот четвертями и время последнего кадра. */
data class LiveStream(val user: Long, val frame: ImageBitmap?, val rot: Int, val lastFrameAt: Long)

internal fun putStream(streams: SnapshotStateMap<Long, LiveStream>, user: Long, frame: ImageBitmap?, rot: Int) {
    streams[user] = LiveStream(user, frame, rot, System.currentTimeMillis())
}
