/*
 * Robolectric UI tests of the account flow. Each test drives MainActivity through Compose
 * semantics: sign up or connect, log in or out, and change the avatar, bio, accent or nickname. It
 * then checks the outcome in the core's JSON snapshot, in the intents the app started, or in
 * pixels drawn off-screen. FreshCore, given WORLD, wraps the activity rule, so its setup runs
 * before the activity launches. Private helpers at the end open settings sections, read a fresh
 * snapshot, drain started intents and sample colours.
 */
package ru.brivoro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.ui.Gs

/**
 * NATIVE graphics mode makes View.draw produce real pixels, which the crop and colour checks read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    /**
     * This is not a rule on its own; it runs only through the chain below, inside FreshCore.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * outerRule wraps the compose rule, so FreshCore starts before the activity launches and ends
     * after it closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore(WORLD)).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun logoutFromSettingsThenLoginThroughTheGate() {
        compose.signUp("acc.test")
        // When logout returns, the gate with the login fields is on screen, because logout waits
        // for it.
        logout()
        compose.type("Почта или логин", "boec@mail.test")
        compose.type("Пароль", "password1")
        compose.onNodeWithText("ВОЙТИ").performClick()
        compose.waitChannelView()
        // The account is checked in the core's own snapshot rather than on screen.
        assertEquals("boec@mail.test", snap().getString("account_email"))
    }

    @Test
    fun wrongPasswordShowsTheAuthError() {
        compose.signUp("acc.test")
        logout()
        compose.type("Почта или логин", "boec@mail.test")
        // Uses the same login as at sign-up, but with a different password.
        compose.type("Пароль", "password2")
        compose.onNodeWithText("ВОЙТИ").performClick()
        compose.waitText("Неверный пароль")
    }

    @Test
    fun shortPasswordIsHintedAndNotSent() {
        compose.connectTo("acc.test")
        compose.waitText("Только для своих: войди, чтобы продолжить")
        compose.type("Почта или логин", "boec@mail.test")
        // Seven characters, one short of the minimum of eight: the hint appears and both buttons
        // stay disabled, so nothing can be sent.
        compose.type("Пароль", "1234567")
        compose.onNodeWithText("Пароль короткий: нужно минимум 8 символов").assertExists()
        compose.onNodeWithText("ВОЙТИ").assertIsNotEnabled()
        compose.onNodeWithText("СОЗДАТЬ АККАУНТ").assertIsNotEnabled()
    }

    @Test
    fun savedTokenRestoresTheAccountOnTheNextConnect() {
        compose.signUp("acc.test")
        // Disconnects without logging out. The next connect types no credentials, yet the account
        // must come back.
        compose.onNodeWithContentDescription("Отключиться").performClick()
        compose.waitText("ПОДКЛЮЧИТЬСЯ")
        compose.connectTo("acc.test")
        compose.waitChannelView()
        assertEquals("boec@mail.test", snap().getString("account_email"))
    }

    @Test
    fun siteLoginShowsItsCodeAndOpensItsPage() {
        compose.connectTo("acc.test")
        compose.waitText("Только для своих: войди, чтобы продолжить")
        compose.onNodeWithText("Войти через сайт site.example").performClick()
        compose.waitText("Код входа")
        // site_login is read as a two-element array, with the URL at index 0 and the code at index
        // 1.
        val (url, code) = snap().getJSONArray("site_login").let { it.getString(0) to it.getString(1) }
        compose.onNodeWithText(code).assertExists()
        // started() drains the queue on every poll, so an intent that did not match is not seen
        // again.
        compose.waitUntil(5_000) { started().any { it.action == Intent.ACTION_VIEW && it.dataString == url } }
    }

    @Test
    fun yandexLoginOpensTheUrlTheCoreHandsOver() {
        compose.connectTo("acc.test")
        compose.waitText("Только для своих: войди, чтобы продолжить")
        compose.onNodeWithText("Войти через Яндекс").performClick()
        // Only the start of the URL is checked; the query after it is left to the core.
        compose.waitUntil(5_000) { started().any { it.dataString.orEmpty().startsWith("https://oauth.yandex.ru/authorize?") } }
    }

    @Test
    fun pickedPhotoCroppedBecomesTheAvatar() {
        compose.signUp("acc.test")
        open("Профиль и цвет")
        compose.onNodeWithText("Сменить аватар").performClick()
        val png = File(app.cacheDir, "me.png")
        // An opaque green 900 by 600 PNG, so the crop has to cut a square out of a wider image.
        png.outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7D32.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shadow = shadowOf(compose.activity)
        // Waits for the picker request, then answers it with the file's URI as if the user had
        // chosen it.
        compose.waitUntil(5_000) { shadow.peekNextStartedActivityForResult() != null }
        val req = shadow.nextStartedActivityForResult
        shadow.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        compose.waitText("ПОСТАВИТЬ")
        // The circle shows the photo as it is: its own green, not the dimming around it.
        val crop = ShadowDialog.getLatestDialog().window!!.decorView
        val pic = Bitmap.createBitmap(crop.width, crop.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { crop.draw(Canvas(pic)) }
        // This is an exact ARGB match; any blend with a dimming layer would change the value.
        assertTrue(IntArray(pic.width * pic.height).also { pic.getPixels(it, 0, pic.width, 0, 0, pic.width, pic.height) }.contains(0xFF2E7D32.toInt()))
        compose.onNodeWithText("ПОСТАВИТЬ").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Аватар")).fetchSemanticsNodes().isNotEmpty() }
        val sent = myAvatar()
        assertTrue(sent.contentEquals(File(app.filesDir, "avatar.jpg").readBytes()))
        // The 900 by 600 input must come out as a 256 by 256 image, matching the bytes saved in
        // filesDir.
        BitmapFactory.decodeByteArray(sent, 0, sent.size).let { assertEquals(256 to 256, it.width to it.height) }
    }

    @Test
    fun presetBecomesTheAvatar() {
        compose.signUp("acc.test")
        open("Профиль и цвет")
        // The preset is found by its content description, not by any text.
        compose.onNodeWithContentDescription("ava_fox").performClick()
        compose.waitText("Аватар отправлен")
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Аватар")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(myAvatar().contentEquals(File(app.filesDir, "avatar.jpg").readBytes()))
    }

    @Test
    fun bioAndAccentAreSavedAndComeBack() {
        compose.signUp("acc.test")
        open("Профиль и цвет")
        compose.type("О себе", "Связист, позывной Сокол")
        compose.onNodeWithText("СОХРАНИТЬ").performClick()
        compose.waitUntil(5_000) { snap().optString("account_bio") == "Связист, позывной Сокол" }
        // The accent row saves the bio the screen has: the one the app was last handed.
        compose.waitUntil(5_000) {
            ViewModelProvider(compose.activity)[GsViewModel::class.java].snapshot.value.accountBio == "Связист, позывной Сокол"
        }
        // Clicks the fifth child (index 4) of the colour row. The core must then report accent 4,
        // so the child order must match the preset index.
        compose.onNodeWithContentDescription("Цвет профиля").onChildren()[4].performScrollTo().performClick()
        compose.waitUntil(5_000) { snap().optInt("account_accent", -1) == 4 }
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Профиль и цвет").performClick()
        // Leaving and reopening the section shows the bio again, which must match the core's
        // value.
        compose.waitText("Связист, позывной Сокол")
        assertEquals("Связист, позывной Сокол", snap().getString("account_bio"))
    }

    @Test
    fun themeAccentSwitchChangesTheAccent() {
        compose.signUp("acc.test")
        open("Профиль и цвет")
        // Preset 3 is the accent WORLD gives theme 0. Preset 0 is the colour the button must show
        // after the switch.
        val themed = Gs.accentPresets[3].second.toArgb()
        val own = Gs.accentPresets[0].second.toArgb()
        compose.onNodeWithText("СОХРАНИТЬ").performScrollTo()
        assertTrue(colorsIn("СОХРАНИТЬ").contains(themed))
        compose.onNodeWithText("Цвет темы канала").performScrollTo().performClick()
        compose.waitUntil(5_000) { colorsIn("СОХРАНИТЬ").contains(own) }
        // After the switch the themed colour must be gone from the button, not just joined by the
        // other one.
        assertTrue(!colorsIn("СОХРАНИТЬ").contains(themed))
    }

    @Test
    fun newNicknameIsUsedByTheNextConnect() {
        compose.signUp("acc.test")
        open("Профиль и цвет")
        compose.type("Ник", "Сокол")
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithContentDescription("Отключиться").performClick()
        compose.waitText("ПОДКЛЮЧИТЬСЯ")
        compose.onNodeWithText("ПОДКЛЮЧИТЬСЯ").performClick()
        compose.waitChannelView()
        // Finds the user whose user_id equals my_user; first throws if no user matches.
        val me = snap().let { s -> (0 until s.getJSONArray("users").length()).map { s.getJSONArray("users").getJSONObject(it) }.first { it.getLong("user_id") == s.getLong("my_user") } }
        assertEquals("Сокол", me.getString("nickname"))
        open("Профиль и цвет")
        // After the reconnect, exactly two nodes on the profile screen show the new nick.
        compose.onAllNodes(hasText("Сокол")).assertCountEquals(2)
    }

    private fun open(section: String) {
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.onNodeWithText(section).performClick()
    }

    private fun logout() {
        open("Аккаунт")
        compose.onNodeWithText("Выйти из аккаунта").performClick()
        // The second click confirms in the dialog that the first one opens.
        compose.onNodeWithText("Выйти").performClick()
        compose.waitText("Только для своих: войди, чтобы продолжить")
    }

    /**
     * Parses a new snapshot on every call, so waits that poll it see changes.
     */
    private fun snap() = JSONObject(CoreBridge.get().snapshotJson())

    /**
     * The !! throws if the core has no avatar for my_user.
     */
    private fun myAvatar(): ByteArray = CoreBridge.get().avatarBytes(snap().getLong("my_user").toULong())!!

    /**
     * nextStartedActivity removes each intent it returns, and the sequence stops at the first
     * null.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Colours drawn inside the node that shows [text]. */
    private fun colorsIn(text: String): Set<Int> {
        // The bounds are in root coordinates, the same space as the window bitmap drawn below.
        val b = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot
        val view = compose.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread, where views must be drawn.
        compose.runOnUiThread { view.draw(Canvas(bmp)) }
        val out = HashSet<Int>()
        // The float bounds are truncated; for example, 10.7 until 40.2 covers x from 10 through
        // 39.
        for (y in b.top.toInt() until b.bottom.toInt()) for (x in b.left.toInt() until b.right.toInt()) out += bmp.getPixel(x, y)
        return out
    }

    /**
     * WORLD is the JSON handed to FreshCore in the rule chain.
     */
    companion object {
        // The server's lexicon gives the lobby's theme (0) its own accent.
        const val WORLD = """{"lexicon": {"0": {"accent_preset": 3}}}"""
    }
}
