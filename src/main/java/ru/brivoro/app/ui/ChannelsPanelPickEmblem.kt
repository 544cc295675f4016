/*
 * Turns an image the user picked into emblem bytes and stores them in Compose state. pick runs
 * fitImage on the IO dispatcher and then, back on the caller's context, writes the result to the
 * state. If preparation fails, it also shows a toast.
 */
package ru.brivoro.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.brivoro.app.core.fitImage

internal class ChannelsPanelPickEmblem(
    private val context: Context,
    private val uri: Uri,
    private val emblem: MutableState<ByteArray?>,
) {
    suspend fun pick() {
        val bytes = withContext(Dispatchers.IO) { fitImage(context, uri, 256, 0xE000) }
        // This runs even when bytes is null, so a failed pick clears any earlier emblem.
        emblem.value = bytes
        if (bytes == null) GsToast.show("Картинку не удалось подготовить")
    }
}
