/*
 * Tears down a camera QR scan when its Compose effect is disposed: raises the shared closed flag,
 * unbinds the use cases kept in a shared array, then shuts down the executor.
 */
package ru.brivoro.app.ui

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class QrScanDisposable(
    private val closed: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val exec: ExecutorService,
    private val bound: Array<Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        closed.set(true)
        // Unbinding may fail if the camera is already released; errors are ignored.
        runCatching {
            // Slots 0, 1 and 2 hold provider, preview and analysis, and a missing or mistyped slot
            // skips unbinding.
            val provider = bound[0] as? ProcessCameraProvider
            val preview = bound[1] as? Preview
            val analysis = bound[2] as? ImageAnalysis
            if (provider != null && preview != null && analysis != null) {
                provider.unbind(preview, analysis)
            }
        }
        // Runs even if unbinding threw.
        exec.shutdown()
    }
}
