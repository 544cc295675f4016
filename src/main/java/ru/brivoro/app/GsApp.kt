package ru.brivoro.app

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.File
import ru.brivoro.app.core.CoreBridge

/**
 * Application: запускает ядро и сохраняет stacktrace необработанных исключений.
 */
class GsApp : Application() {
    /**
     * The core is started before the crash handler is installed, so a failure inside
     * CoreBridge.init is not written to crash.txt.
     */
    override fun onCreate() {
        super.onCreate()
        CoreBridge.init(applicationContext)

        // Пишет stacktrace необработанного исключения любого потока в файл и передаёт
        // его прежнему обработчику.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                File(filesDir, "crash.txt").writeText(
                    "APK v${BuildConfig.VERSION_CODE} · поток ${t.name}\n" + Log.getStackTraceString(e),
                )
            } catch (_: Throwable) {}
            // The record is written first so it is on disk before the previous handler runs. A
            // failed write is ignored so the chain still reaches that handler.
            default?.uncaughtException(t, e)
        }
    }

    companion object {
        /** Читает и удаляет последнюю запись краша (если была). */
        fun takeCrash(context: Context): String? {
            val f = File(context.filesDir, "crash.txt")
            if (!f.exists()) return null
            val text = runCatching { f.readText() }.getOrNull()
            // The file is deleted even when reading fails, so an unreadable record is not returned
            // again.
            f.delete()
            // A blank record is reported as no crash.
            return text?.takeIf { it.isNotBlank() }
        }
    }
}
