/*
 * Copies a picked image into a cache file on the IO dispatcher. It then passes the file's path to
 * the view model for upload, or shows a toast if nothing could be read.
 */
package ru.brivoro.app.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.brivoro.app.GsViewModel

/** Копирует выбранную картинку во временный файл и передаёт её на загрузку. */
internal class MapPicker(
    private val vm: GsViewModel,
    private val context: Context,
    private val uri: Uri
) {
    suspend fun pick() {
        // The copy returns null on any failure or an empty file, so both cases lead to the toast.
        val tmp = withContext(Dispatchers.IO) { MapFileCopier(context, uri).copy() }
        if (tmp == null) {
            GsToast.show("Картинку не удалось прочитать")
        }
        else {
            vm.uploadMap(tmp.absolutePath)
        }
    }
}
