package ru.brivoro.app.ui

import android.content.Context
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.CoreBridge

/// Pointer-held handler for the mic button. Hold = start; release = stop → the WAV
/// is written to the cache and goes through sendFile. In DMs it's disabled with a hint.
suspend fun PressGestureScope.recordVoiceMemo(
    dmPeer: Long?, recording: MutableState<Boolean>, context: Context, vm: GsViewModel,
) {
    // DMs return before the recorder starts, so recording never turns true there.
    if (dmPeer != null) {
        GsToast.show("В личных пока только текст и фото")
        return
    }
    recording.value = true
    CoreBridge.get().startVoiceMemo()
    // Keeps recording until the press is released or cancelled.
    try { awaitRelease() } finally {
        // This runs on release and on cancel alike, so the recorder is always stopped and the flag
        // cleared.
        recording.value = false
        val wav = CoreBridge.get().stopVoiceMemo()
        if (wav != null) {
            runCatching {
                val stamp = SimpleDateFormat("HH-mm-ss", Locale.getDefault()).format(Date())
                val f = File(context.cacheDir, "Голосовое_$stamp.wav")
                f.writeBytes(wav); vm.sendFile(f.absolutePath)
            }.onFailure { GsToast.show("Не удалось отправить голосовое") }
        } else {
            // A null from stopVoiceMemo sends nothing and shows the hold-to-talk hint.
            GsToast.show("Зажми и говори — голосовое улетит в чат")
        }
    }
}
