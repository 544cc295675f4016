package ru.brivoro.app.ui

import ru.brivoro.app.GsViewModel
import uniffi.gsmobile.Core

/**
 * Держит тред активным, пока экран виден: при старте входит в тред,
 * при остановке сбрасывает активный тред.
 */
class DmWatcher(
    private val core: Core,
    private val peer: Long,
    private val vm: GsViewModel,
    private val context: android.content.Context
) : androidx.lifecycle.DefaultLifecycleObserver {
    /**
     * Entering on every start re-activates the thread when the screen returns to the foreground.
     */
    override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {
        enterDm(core, peer, vm, context)
    }
    override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
        // Clearing on stop means a hidden screen never leaves the thread active.
        core.setActiveDm(null)
    }
}
