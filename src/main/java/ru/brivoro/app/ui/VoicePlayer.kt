/*
 * Plays one voice-message file at a time through a single MediaPlayer and publishes its progress
 * as a StateFlow. toggle either pauses or resumes the loaded file, or releases the old player
 * through stop and prepares a new one. While playing, a ticker coroutine on Dispatchers.Main polls
 * the position every 200 ms. The player, ticker and state are shared mutable fields with no
 * locking.
 */
package ru.brivoro.app.ui

import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Single-active voice-message playback. */
object VoicePlayer {
    data class State(val fileId: Long, val positionMs: Int, val durationMs: Int, val playing: Boolean)
    private val _state = MutableStateFlow<State?>(null)
    /** The file currently loaded (playing or paused). */
    val state: StateFlow<State?> = _state
    private var player: MediaPlayer? = null
    private var ticker: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Play/pause toggle for a file. Starts a new file (stopping the old one). */
    fun toggle(fileId: Long, file: File) {
        val cur = _state.value
        if (player != null && cur != null && cur.fileId == fileId) {
            if (cur.playing) {
                runCatching { player?.pause() }
                ticker?.cancel()
                // If reading currentPosition throws, the last published position is kept; the
                // elvis operator covers a null player.
                _state.value = cur.copy(positionMs = runCatching { player?.currentPosition }.getOrDefault(cur.positionMs) ?: cur.positionMs, playing = false)
            } else {
                runCatching { player?.start() }
                _state.value = cur.copy(playing = true)
                startTicker()
            }
            return
        }
        // A different file, or no player, releases the current player first, so only one file is
        // ever loaded.
        stop()
        runCatching {
            val mp = MediaPlayer()
            player = mp
            mp.setDataSource(file.absolutePath)
            mp.prepare()
            mp.setOnCompletionListener {
                ticker?.cancel()
                // The takeIf leaves a state belonging to another file untouched; resetting to
                // position 0 with playing false routes the next toggle for this file into the
                // resume branch.
                _state.value = _state.value?.takeIf { s -> s.fileId == fileId }?.copy(positionMs = 0, playing = false)
            }
            mp.start()
            _state.value = State(fileId, 0, mp.duration, true)
            startTicker()
        }.onFailure { stop() }
    }

    /** Pause playback without stopping it. */
    fun pause() {
        val s = _state.value ?: return
        val p = player ?: return
        if (!s.playing) return
        runCatching { p.pause() }
        ticker?.cancel()
        _state.value = s.copy(positionMs = runCatching { p.currentPosition }.getOrDefault(s.positionMs), playing = false)
    }

    fun stop() {
        ticker?.cancel()
        player?.let { runCatching { it.stop() }; runCatching { it.release() } }
        player = null
        // A null state means nothing is loaded.
        _state.value = null
    }

    private fun startTicker() {
        ticker?.cancel()
        ticker = scope.launch {
            while (true) {
                // Besides cancellation, the loop ends by itself once the player is gone, the state
                // is cleared or playback is paused.
                delay(200)
                val p = player ?: break
                val s = _state.value ?: break
                if (!s.playing) break
                _state.value = s.copy(positionMs = runCatching { p.currentPosition }.getOrDefault(s.positionMs))
            }
        }
    }
}
