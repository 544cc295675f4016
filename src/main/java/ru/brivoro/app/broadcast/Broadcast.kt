package ru.brivoro.app.broadcast

import kotlinx.coroutines.flow.MutableStateFlow

/** Общее состояние эфира; простые поля — volatile. */
object Broadcast {
    val mode = MutableStateFlow(BroadcastMode.NONE)
    /** Связь пропала ⇒ эфир на паузе. */
    val paused = MutableStateFlow(false)
    @Volatile var shareAppAudio = true           // транслировать звук приложения
    /**
     * The hex literal exceeds Int range, so toInt() keeps the low 32 bits: alpha FF, a negative
     * Int.
     */
    @Volatile var accentArgb = 0xFFF2A900.toInt() // цвет акцента (ARGB)

    /** false = тыловая, true = фронтальная камера. */
    val cameraFront = MutableStateFlow(false)

    /** Колбэки управления трансляцией. */
    var onStartCamera: (Boolean) -> Unit = {}    // front
    /**
     * Callbacks default to no-ops, so calling them before assignment does nothing.
     */
    var onSwitchCamera: () -> Unit = {}
    var onStartScreen: (Boolean) -> Unit = {}    // shareAudio
    var onStop: () -> Unit = {}
}
