package ru.brivoro.app.ui

import android.content.Context
import android.net.Uri
import java.io.File

/** Копирует выбранный пользователем `Uri` во временный файл в кэше приложения. */
internal class MapFileCopier(private val context: Context, private val uri: Uri) {
    /** Скопированный файл либо `null`, если источник недоступен/пуст. */
    suspend fun copy(): File? = try {
        // The millisecond timestamp keeps successive copies apart; the name always ends in .jpg.
        val tmp = File(context.cacheDir, "map-${System.currentTimeMillis()}.jpg")
        context.contentResolver.openInputStream(uri)?.use { input ->
            tmp.outputStream().use { input.copyTo(it) }
        }
        // A null stream or empty source leaves a zero-length file, treated as failure.
        if (tmp.length() <= 0) null else tmp
    } catch (e: Throwable) {
        null
    }
}
