/*
 * Cleanup returned to a DM screen's effect: it detaches the lifecycle watcher and clears the
 * core's active DM.
 */
package ru.brivoro.app.ui

import uniffi.gsmobile.Core

class DmDispose(
    private val lifecycle: androidx.lifecycle.Lifecycle,
    private val watcher: DmWatcher,
    private val core: Core
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(watcher)
        core.setActiveDm(null)
    }
}
