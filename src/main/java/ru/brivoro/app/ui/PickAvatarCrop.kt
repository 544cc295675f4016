/*
 * Decodes the picked image on the IO dispatcher and puts it in the cropper state, or shows a toast
 * when decoding gives null.
 */
package ru.brivoro.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Загрузка картинки из Uri → сразу в кроппер. */
internal suspend fun pickAvatarCrop(context: Context, uri: Uri, cropSrc: MutableState<Bitmap?>) {
    val full = withContext(Dispatchers.IO) { loadForCrop(context, uri) }
    if (full != null) {
        // This assignment runs after withContext returns, so it is back on the caller's
        // dispatcher.
        cropSrc.value = full
    } else GsToast.show("Картинку не удалось подготовить")
}
