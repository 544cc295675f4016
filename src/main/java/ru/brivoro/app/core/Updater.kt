package ru.brivoro.app.core

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import ru.brivoro.app.ui.GsToast
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Проверяет JSON-манифест новой версии, сравнивает versionCode и, если новее,
 * публикует его в [available]. Скачивание APK с проверкой размера и sha256
 * и передача его штатному установщику.
 */
object Updater {

    private const val CHECK_URL = "https://updates.example/android-version.json"

    data class Info(val version: Long, val url: String, val size: Long, val notes: String,
                    /** sha256 релизного APK. Пустой или кривой ⇒ ставить не предлагаем. */
                    val sha256: String = "")

    val available = MutableStateFlow<Info?>(null)

    /** Прогресс скачивания 0f..1f; null — не качаем. */
    val progress = MutableStateFlow<Float?>(null)

    /** Ровно 64 шестнадцатеричных символа. */
    private fun shaOk(s: String): Boolean =
        s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /** versionCode установленного приложения; при ошибке — Long.MAX_VALUE. */
    private fun installedVersion(context: Context): Long =
        runCatching { PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)) }.getOrDefault(Long.MAX_VALUE)

    /** Тихая проверка при старте. Ошибки человеку не показываются. */
    fun check(context: Context) {
        // Read on the caller's thread. If the lookup fails it becomes Long.MAX_VALUE, so no
        // manifest version can be newer and nothing is offered.
        val installed = installedVersion(context)
        thread(name = "gs-update-check") {
            runCatching {
                val conn = URL(CHECK_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val text = conn.inputStream.use { it.readBytes().decodeToString() }
                // sha256 в манифесте обязателен: пустой/кривой ⇒ баннер
                // не показываем вовсе.
                val o = JSONObject(text)
                val info = Info(o.optLong("version"), o.optString("url"),
                    o.optLong("size"), o.optString("notes"), o.optString("sha256"))
                if (!shaOk(info.sha256)) {
                    Log.w("gs-update", "манифест без sha256 — обновление не предлагаем (версия ${info.version})")
                    return@runCatching
                }
                // Only https URLs are offered. Otherwise the previously published value stays as
                // it was.
                if (info.version > installed &&
                    info.url.startsWith("https://")) {
                    available.value = info
                }
            }
        }
    }

    /** Скачать APK в каталог внешних файлов приложения и отдать интенту установки (штатный диалог). */
    fun downloadAndInstall(context: Context, info: Info) {
        // A non-null progress means a download is already running, so a second call is ignored
        // until the first one clears it.
        if (progress.value != null) return
        // Уже новее или столько же — скачивать нечего.
        if (info.version <= installedVersion(context)) {
            available.value = null
            GsToast.show("Установлена та же или более новая версия")
            return
        }
        // Без корректной sha256 в манифесте не ставим.
        if (!shaOk(info.sha256)) {
            available.value = null
            GsToast.show("Обновление без контрольной суммы — не ставим")
            return
        }
        // Set before the thread starts, so a second call right after this one already sees a
        // running download.
        progress.value = 0f
        thread(name = "gs-update-dl") {
            val target = File(context.getExternalFilesDir("Downloads"),
                "brivoro-update-${info.version}.apk")
            // Удаляем ранее скачанные обновления, кроме текущего файла.
            target.parentFile?.listFiles()?.forEach { f ->
                if (f.name.startsWith("brivoro-update") && f.name != target.name) f.delete()
            }
            // Any exception counts as a failed download, and the file is then deleted below.
            val ok = runCatching {
                val conn = URL(info.url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.inputStream.use { input ->
                    FileOutputStream(target).use { out ->
                        val buf = ByteArray(65536); var done = 0L; var n: Int
                        while (input.read(buf).also { n = it } > 0) {
                            out.write(buf, 0, n); done += n
                            // Size 0 means unknown, so progress is not updated. With a size of
                            // 200000, after 65536 bytes it shows 0.32768.
                            if (info.size > 0) progress.value = done.toFloat() / info.size
                        }
                    }
                }
                // Целостность по размеру плюс sha256 (fail-closed); файл читается потоком.
                val sizeOk = info.size == 0L || target.length() == info.size
                val md = MessageDigest.getInstance("SHA-256")
                target.inputStream().use { ins ->
                    val b = ByteArray(65536); var r: Int
                    while (ins.read(b).also { r = it } > 0) md.update(b, 0, r)
                }
                // Each byte is masked to 0..255 and written as two lowercase hex digits, so 32
                // digest bytes give 64 characters.
                val sha = md.digest().joinToString("") { b ->
                    "%02x".format(b.toInt() and 0xff) }
                // The manifest value is lowercased, so uppercase hex in the manifest still
                // matches.
                val shaMatches = sha == info.sha256.lowercase()
                if (!shaMatches) Log.w("gs-update", "sha256 скачанного APK не сошёлся — выбрасываем")
                sizeOk && shaMatches
            }.getOrElse { false }
            // Cleared on success and on failure, so a later download is allowed again.
            progress.value = null
            if (!ok) { target.delete(); GsToast.show("Не удалось скачать обновление"); return@thread }
            // This authority must match a FileProvider that serves this directory; otherwise
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(context, "ru.brivoro.app.files", target)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Запуск не из Activity — нужна новая задача; установщику нужно право прочитать content-URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // If no activity handles the intent, the failure is ignored and the APK stays on disk.
            runCatching { context.startActivity(intent) }
        }
    }
}
