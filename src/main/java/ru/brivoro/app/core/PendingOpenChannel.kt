package ru.brivoro.app.core

/** Канал, который нужно открыть. */
object PendingOpenChannel {
    /**
     * Volatile, so a value set on one thread is seen by others.
     */
    @Volatile
    var value: String? = null
}
