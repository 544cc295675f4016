package ru.brivoro.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.CoreBridge

/** Стримы канала для плиток и полноэкранного просмотра; громкость и звук каждого — локальные. */
class ChannelStreams {
    val streams = mutableStateMapOf<Long, LiveStream>()
    val volumes = mutableStateMapOf<Long, Float>()
    val muted = mutableStateMapOf<Long, Boolean>()
    /** Стрим на весь экран; null — плитки. */
    var fullscreenUser by mutableStateOf<Long?>(null)
}

/**
 * Держит [ChannelStreams]: качает кадры ядра через [videoFramePump], снимает стрим без кадров
 * дольше 8 с (как VideoDecoders.prune), просит качество (плитке 1, на весь экран 3) и отдаёт
 * ядру громкость и звук стримов.
 */
@Composable
fun rememberChannelStreams(vm: GsViewModel): ChannelStreams {
    val s = remember { ChannelStreams() }
    val owner = LocalLifecycleOwner.current
    // Последний запрошенный уровень качества по стриму; его же берёт videoFramePump для срочных IDR.
    val vqSent = remember { ConcurrentHashMap<Long, Pair<Int, Long>>() }
    LaunchedEffect(Unit) {
        val frameWrap = HashMap<Long, Pair<Bitmap, ImageBitmap>>()
        val bgDropped = mutableIntStateOf(0)
        val wasBackground = mutableStateOf(false)
        val lastBgDiagMs = mutableStateOf(0L)
        withContext(Dispatchers.Default) {
            while (true) {
                val resumed = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                videoFramePump(resumed, s.streams, frameWrap, owner, vm, vqSent, bgDropped, wasBackground, lastBgDiagMs)
                val cut = System.currentTimeMillis() - 8_000
                s.streams.values.filter { it.lastFrameAt < cut }.forEach { s.streams.remove(it.user) }
                delay(20)
            }
        }
    }
    LaunchedEffect(Unit) {
        snapshotFlow { s.streams.keys.toSet() to s.fullscreenUser }.collect { (users, full) ->
            for (u in users) {
                val level = if (u == full) 3 else 1
                if (vqSent[u]?.first != level) {
                    vqSent[u] = level to System.currentTimeMillis()
                    vm.requestVideoQuality(u, level)
                }
            }
            vqSent.keys.retainAll(users)
        }
    }
    LaunchedEffect(Unit) {
        snapshotFlow { Triple(s.streams.keys.sorted(), s.volumes.toMap(), s.muted.toMap()) }.collect { (users, vol, mut) ->
            val core = CoreBridge.get()
            vol.forEach { (u, v) -> core.setUserVolume(u.toULong(), v) }
            mut.forEach { (u, m) -> core.setUserMuted(u.toULong(), m) }
            // Приглушённый стрим смотрится с нулевой громкостью.
            core.setWatchedStreams(users.map { it.toULong() }, users.map { if (mut[it] == true) 0f else vol[it] ?: 1f })
        }
    }
    return s
}
