package ru.brivoro.app.core

/** Диалог (ЛС), который нужно открыть. */
object PendingDm {
    /**
     * Volatile, so a value set on one thread is seen by others.
     */
    @Volatile
    var value: Long? = null
}
