package ru.brivoro.app.ui

/** Process-wide flag marking that auto-dial has already been done. */
object AutoDial {
    /**
     * Volatile: a write from any thread is visible to reads on other threads.
     */
    @Volatile
    var done = false
}
