/*
 * Robolectric tests of the settings screens and of what they reach. Slider and switch values land
 * in the core's settings, the mic meter is drawn from captured PCM, and notification choices
 * decide what is posted in the background. Further tests send feedback with a picture, show the
 * crash record once, go offline in the background and come back, and check the update banner's
 * download. The freshProcess rule resets process-wide watchers between tests, and process state
 * moves by setting ProcessLifecycleOwner's registry directly.
 */
package ru.brivoro.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.Job
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Updater
import ru.brivoro.app.ui.Gs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * As a new process: the watchers register their lifecycle observers again, with this test's
     * app (a process keeps one app, Robolectric makes one per test). The test that reads it finds
     * a crash record left by the previous run.
     */
    private val freshProcess = TestRule { base, d ->
        object : Statement() {
            override fun evaluate() {
                val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
                @Suppress("UNCHECKED_CAST")
                (field(registry, "observerMap") as Iterable<Map.Entry<LifecycleObserver, Any>>).map { it.key }.forEach(registry::removeObserver)
                // Resetting these flags and cancelling the job lets SessionWatcher and
                // NotificationWatcher register again with this test's app.
                field(SessionWatcher, "lifeWatched", false)
                (field(NotificationWatcher, "job") as Job?)?.cancel()
                field(NotificationWatcher, "job", null)
                // Only tests whose names start with "about" begin with a crash record from the
                // previous run.
                if (d.methodName.startsWith("about")) File(app.filesDir.apply { mkdirs() }, "crash.txt").writeText(CRASH)
                base.evaluate()
            }
        }
    }
    /**
     * freshProcess runs after FreshCore and before the activity launches, so the crash record
     * exists when the app starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore(WORLD)).around(freshProcess).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()

    /** Back to what a fresh process shows: in the foreground, NotificationWatcher told nothing yet. */
    @After fun foreground() {
        // Clears any update offer and puts the process back in the foreground, with
        // NotificationWatcher's foreground flag unset as in a fresh process.
        Updater.available.value = null
        process(Lifecycle.State.STARTED)
        field(NotificationWatcher, "foreground", false)
    }

    @Test
    fun sectionsOpenInTurnAndBackReturns() {
        compose.signUp("settings.test")
        compose.onNodeWithContentDescription("Настройки").performClick()
        // Each section is paired with a text found only inside it; each round opens the section,
        // waits for that text and goes back to the list.
        mapOf(
            "Звук и связь" to "Общая громкость", "Микрофон и передача" to "Уровень микрофона",
            "Трансляция" to "Качество трансляции", "Чат" to "Хранить историю чата",
            "Уведомления" to "Сообщения в каналах", "Профиль и цвет" to "Сменить аватар", "Аккаунт" to "Выйти из аккаунта",
            "Обратная связь" to "ОТПРАВИТЬ", "О программе" to "Версия 10.57 (157)",
        ).forEach { (section, inside) ->
            compose.onNodeWithText(section).performClick()
            compose.waitText(inside)
            compose.onNodeWithContentDescription("Назад").performClick()
            compose.waitText("Настройки")
        }
        compose.onNodeWithText("Чат").performClick()
        // System back leaves a section just as «Назад» does; «Назад» from the list returns to the
        // channel view.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitText("Настройки")
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitChannelView()
    }

    @Test
    fun volumeVoxAndJitterReachTheCore() {
        compose.signUp("settings.test")
        open("Звук и связь")
        slide("Общая громкость", 0.5f)
        // Each slider value is read back from the core's settings JSON, within 1e-4 for fractions.
        assertEquals(0.5, core().getDouble("master_volume"), 1e-4)
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Микрофон и передача").performClick()
        slide("Порог VOX", 0.1f)
        assertEquals(0.1, core().getDouble("vox_threshold"), 1e-4)
        slide("Буфер от рывков сети", 120f)
        assertEquals(120, core().getInt("jitter_ms"))
        // The latency line sums the jitter buffer, the 20 ms frame and a 0 ms network figure: 120
        // + 20 + 0 = 140 ms.
        compose.onNodeWithText("Задержка: буфер 120 мс + кадр 20 мс + сеть 0 мс = 140 мс").performScrollTo()
    }

    @Test
    fun micMeterFollowsInput() {
        compose.signUp("settings.test")
        open("Микрофон и передача")
        compose.waitText("Уровень микрофона")
        // Before any capture the meter shows no accent pixels.
        assertEquals(0, meterPixels())
        // The microphone: VoiceService hands the core 20 ms frames of 16-bit PCM.
        fun frame(amp: Int) = ByteArray(1920) { if (it % 2 == 0) (amp and 0xff).toByte() else (amp shr 8).toByte() }
        CoreBridge.get().pushCapture(frame(0x4000))
        // A loud frame lights accent pixels in the meter, and a silent frame clears them again.
        compose.waitUntil(5_000) { meterPixels() > 0 }
        CoreBridge.get().pushCapture(frame(0))
        compose.waitUntil(5_000) { meterPixels() == 0 }
    }

    @Test
    fun notificationSwitchesDecideWhatIsPostedWhileHeldInBackground() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.signUp("notify.test")
        // STARTED then CREATED moves the process into the background.
        process(Lifecycle.State.STARTED)
        process(Lifecycle.State.CREATED)
        open("Уведомления")
        compose.onNodeWithText("Только упоминания").performClick()
        // The app stays online past the 30 s of background, since messages are wanted; of the two
        // that come then, only the one naming this user is posted.
        compose.waitUntil(50_000) { posted().any { it.contains("@Без имени, ты на связи?") } }
        assertTrue(posted().none { it.contains("Всем привет") })
        // Wanting messages kept the core connected through the background period.
        assertEquals("Connected", JSONObject(CoreBridge.get().snapshotJson()).getString("conn"))
    }

    @Test
    fun feedbackWithPictureReachesTheCore() {
        compose.signUp("settings.test")
        open("Обратная связь")
        compose.onNodeWithText("Другое").performClick()
        compose.type("Что скажешь?", "Хочу тёмную тему потемнее")
        compose.onNodeWithText("Приложить картинку").performClick()
        pickImage()
        compose.waitText("Картинка приложена — убрать")
        compose.onNodeWithText("ОТПРАВИТЬ").performClick()
        compose.waitText("Спасибо! Отправлено")
        val log = File(app.filesDir, "feedback.log").readText()
        // The log records the text and a picture name beginning with feedback-.
        assertTrue(log, log.contains("[отзыв] Хочу тёмную тему потемнее (картинка feedback-"))
    }

    @Test
    fun aboutShowsVersionAndCrashOnce() {
        // The rule wrote crash.txt before launch, yet the file is gone now while its text is still
        // shown below.
        assertFalse(File(app.filesDir, "crash.txt").exists())
        compose.signUp("settings.test")
        open("О программе")
        compose.waitText("Версия 10.57 (157)")
        compose.onNodeWithText("Прошлый запуск завершился сбоем").assertExists()
        compose.onNodeWithText(CRASH).assertExists()
        // After the activity is recreated, the crash notice does not come back.
        compose.activityRule.scenario.recreate()
        compose.waitText("Версия 10.57 (157)")
        compose.onNodeWithText("Прошлый запуск завершился сбоем").assertDoesNotExist()
    }

    @Test
    fun offlineInBackgroundReturnsToItsChannel() {
        // Where this user sat last time on this server (the channels panel remembers it).
        app.getSharedPreferences("gs", Context.MODE_PRIVATE).edit().putString("sess.test:7001|last_channel", "Штаб").commit()
        compose.signUp("sess.test")
        compose.waitText("Штаб")
        open("Уведомления")
        // Both notification kinds are switched off, so nothing keeps the app online in the
        // background.
        compose.onNodeWithText("Сообщения в каналах").performClick()
        compose.onNodeWithText("Личные сообщения").performClick()
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithContentDescription("Назад").performClick()
        process(Lifecycle.State.STARTED)
        process(Lifecycle.State.CREATED)
        // Once the background period is over, the app disconnects and shows the lobby; the wait
        // allows 45 s for this.
        compose.waitUntil(45_000) { compose.onAllNodes(hasText("ПОДКЛЮЧИТЬСЯ")).fetchSemanticsNodes().isNotEmpty() }
        process(Lifecycle.State.STARTED)
        // Coming back to the foreground reconnects to the same server and to the remembered
        // channel.
        compose.waitChannelView()
        compose.waitText("Штаб")
        compose.onNodeWithText("sess.test").assertExists()
    }

    @Test
    fun updateBannerShowsNotesAndInstallsChecked() {
        // 50000 bytes of a repeating pattern, served as the update body and hashed for the
        // expected checksum.
        val apk = ByteArray(50_000) { (it * 31).toByte() }
        serve(apk) { port ->
            Updater.available.value = Updater.Info(158, "http://localhost:$port/app.apk", apk.size.toLong(), "Чище звук в эфире", sha(apk))
            compose.waitText("Доступно обновление")
            compose.onNodeWithText("Чище звук в эфире").assertExists()
            compose.onNodeWithText("ОБНОВИТЬ").performClick()
            var install: Intent? = null
            // Each started() call drains the queue, so the first ACTION_VIEW seen is kept in
            // install.
            compose.waitUntil(30_000) { install = started().firstOrNull { it.action == Intent.ACTION_VIEW }; install != null }
            assertEquals("application/vnd.android.package-archive", install!!.type)
            // The download lands in the external Downloads dir under the version number and equals
            // the served body byte for byte.
            assertTrue(File(app.getExternalFilesDir("Downloads"), "brivoro-update-158.apk").readBytes().contentEquals(apk))
        }
    }

    @Test
    fun updateWithWrongChecksumIsDropped() {
        val apk = ByteArray(1000) { 7 }
        serve(apk) { port ->
            Updater.available.value = Updater.Info(158, "http://localhost:$port/app.apk", apk.size.toLong(), "", sha(ByteArray(1)))
            compose.waitText("ОБНОВИТЬ")
            compose.onNodeWithText("ОБНОВИТЬ").performClick()
            compose.waitText("Не удалось скачать обновление")
            assertTrue(started().none { it.action == Intent.ACTION_VIEW })
            assertFalse(File(app.getExternalFilesDir("Downloads"), "brivoro-update-158.apk").exists())
        }
    }

    private fun open(section: String) {
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.onNodeWithText(section).performClick()
    }

    /**
     * Sets the slider found by its content description through its SetProgress semantics action.
     */
    private fun slide(title: String, v: Float) =
        compose.onNodeWithContentDescription(title).performSemanticsAction(SemanticsActions.SetProgress) { it(v) }

    private fun core() = JSONObject(CoreBridge.get().settingsJson())

    /** Texts of the notifications posted. */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    /**
     * Takes and removes all started activities, ending the sequence at the first null.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
    private fun field(o: Any, name: String, v: Any?) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(o, v)

    /** The process going to the background or coming back (what ProcessLifecycleOwner reports). */
    private fun process(state: Lifecycle.State) = compose.runOnUiThread {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = state
    }

    /** The system picker answers with a picture. */
    private fun pickImage() {
        val png = File(app.cacheDir, "pick.png")
        // A 64×48 PNG filled with one colour, returned as the ACTION_GET_CONTENT result.
        png.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shadow = shadowOf(compose.activity)
        // The picker request may start some time after the tap, so the test waits for it.
        compose.waitUntil(5_000) { shadow.peekNextStartedActivityForResult() != null }
        val req = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        shadow.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }

    /** Accent pixels in the meter bar under «Уровень микрофона». */
    private fun meterPixels(): Int {
        val label = compose.onNodeWithText("Уровень микрофона").fetchSemanticsNode().boundsInRoot
        val view = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bmp)) }
        val accent = Gs.accentPresets[0].second.toArgb()
        // The scan covers a band 10 dp tall below the label and the whole window width. It counts
        // only pixels exactly equal to the first accent preset's colour.
        val top = label.bottom.toInt()
        val bottom = (label.bottom + 10 * view.resources.displayMetrics.density).toInt()
        var n = 0
        for (y in top until bottom) for (x in 0 until view.width) if (bmp.getPixel(x, y) == accent) n++
        return n
    }

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** The update server: serves [body] on localhost while [block] runs. */
    private fun serve(body: ByteArray, block: (Int) -> Unit) {
        // Port 0 lets the system pick a free port, which is handed to block.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // Every path gets a 200 with the whole body.
        server.createContext("/") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
        server.start()
        // The server stops even when block throws.
        try { block(server.address.port) } finally { server.stop(0) }
    }

    companion object {
        const val CRASH = "APK v157 · поток main\njava.lang.IllegalStateException: проба"
        /**
         * One channel «Штаб» and two messages from user 2 at 40000 and 41000 ms; the second names
         * «Без имени».
         */
        const val WORLD = """{
            "channels": [{"name": "Штаб"}],
            "users": [{"id": 2, "account": 102, "nick": "Оля"}],
            "events": [{"after_ms": 40000, "from": 2, "text": "Всем привет"},
                       {"after_ms": 41000, "from": 2, "text": "@Без имени, ты на связи?"}]
        }"""
    }
}
