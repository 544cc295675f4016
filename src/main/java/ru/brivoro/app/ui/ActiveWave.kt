package ru.brivoro.app.ui

import androidx.compose.runtime.mutableIntStateOf

/**
 * Observable frequency value tied to the active channel and session;
 * it is reset whenever either of them changes.
 */
internal object ActiveWave {
    /**
     * Compose state, so composables reading freq recompose when it changes.
     */
    private val freqState = mutableIntStateOf(0)

    var freq: Int
        get() = freqState.intValue
        set(value) {
            freqState.intValue = value
        }

    private var channel: Long? = null
    private var session: Long? = null

    /** A change of channel or session resets the frequency to 0. */
    fun forChannel(ch: Long?, my: Long?) {
        // Repeating the same pair keeps the frequency; null counts as a value of its own.
        if (channel != ch || session != my) {
            channel = ch
            session = my
            freq = 0
        }
    }
}
