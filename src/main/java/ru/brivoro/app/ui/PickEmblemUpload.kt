/*
 * Shrinks and compresses a picked image into channel emblem bytes off the main thread, then
 * uploads it and reports the outcome through the shared note state.
 */
package ru.brivoro.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChannelUi
import ru.brivoro.app.core.fitImage

internal suspend fun pickEmblemUpload(
    vm: GsViewModel,
    ch: ChannelUi,
    context: Context,
    uri: Uri,
    note: MutableState<String>,
) {
    // Image preparation runs on the IO dispatcher; a null result skips the upload and leaves only
    // the failure note.
    val bytes = withContext(Dispatchers.IO) { encodeEmblemJpeg(context, uri) }
    if (bytes == null) {
        note.value = "Картинку не удалось подготовить"
        return
    }
    vm.uploadEmblem(ch.id, bytes)
    note.value = "Эмблема загружена"
}

/** Эмблема канала: картинка по [uri], уменьшенная до 256 px и сжатая в JPEG не больше 56 КБ. */
internal fun encodeEmblemJpeg(context: Context, uri: Uri): ByteArray? = fitImage(context, uri, 256, 0xE000)
