package ru.brivoro.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 100 МБ — лимит файла; заявленный размер проверяем сразу, не читая поток целиком.
private const val MAX_FILE_SIZE = 100L * 1024 * 1024

/// Копирует выбранный system-picker'ом файл из content-URI в кэш и кладёт его в pendingFile.
suspend fun handlePickedFile(context: Context, uri: Uri, pendingFile: MutableState<File?>) {
    val dest = withContext(Dispatchers.IO) {
        runCatching {
            var name: String? = null
            // -1 marks an unknown size, which passes the early check and is caught by the length
            // check after copying.
            var size = -1L
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameCol = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeCol = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst()) {
                    if (nameCol >= 0) name = cursor.getString(nameCol)
                    // A null SIZE value leaves size at -1 instead of reading it as 0.
                    if (sizeCol >= 0 && !cursor.isNull(sizeCol)) size = cursor.getLong(sizeCol)
                }
            }
            if (size > MAX_FILE_SIZE) return@runCatching null
            // Берём только хвост имени после последнего '/', чтобы файл лёг прямо в кэш.
            val rawName = (name ?: "file-${System.currentTimeMillis()}")
                .substringAfterLast('/')
            // Picks with the same display name land on the same cache file.
            val out = File(context.cacheDir, rawName)
            context.contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { input.copyTo(it) }
            }
            // Подстраховка для потоков с неизвестным заявленным размером.
            if (out.length() > MAX_FILE_SIZE) {
                // The oversized copy is deleted so it does not stay in the cache.
                out.delete()
                return@runCatching null
            }
            out
        }.getOrElse { null }
    }
    if (dest != null) pendingFile.value = dest
    else GsToast.show("Файл не прочитался или больше 100 МБ")
}
