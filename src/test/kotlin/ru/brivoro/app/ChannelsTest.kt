/*
 * Exercises the channel panel of MainActivity against a core seeded from WORLD: a
 * password-protected «Штаб», an open «Склад», the user «Оля» placed in «Склад», and one admin
 * account. Tests drive the UI through Compose matchers, then confirm outcomes either on screen or
 * in the core's JSON snapshot read through CoreBridge (current_channel, channels, channel_themes).
 * start signs up and opens the panel, and entered waits until the panel has closed onto a channel
 * view. pickImage answers a picker request, so it relies on the click before it having started
 * one.
 */
package ru.brivoro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Invite
import ru.brivoro.app.ui.Qr

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A text field in a dialog never lets Compose idle under Robolectric on a window wider than 320 dp
// (robolectric/robolectric#8460); the panel's prompts are dialogs.
@Config(qualifiers = "w320dp-h891dp")
class ChannelsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * FreshCore receives WORLD and is the outer rule, so the seeded core exists before
     * MainActivity launches.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore(WORLD)).around(compose)

    @Test
    fun panelListsChannelsAndUsersAndFilterNarrows() {
        start()
        // first() throws when a label is missing, so this line asserts that all five entries are
        // listed. onAllNodesWithText is used because a name may appear on more than one node.
        listOf("Лобби", "Штаб", "Склад", "Оля", "Без имени").forEach { compose.onAllNodesWithText(it).fetchSemanticsNodes().first() }
        compose.type("Фильтр", "шта")
        // The list refilters after typing, so the check polls until «Склад» has gone before
        // confirming «Штаб» is still shown.
        compose.waitUntil(5_000) { gone("Склад") }
        compose.onNodeWithText("Штаб").assertExists()
    }

    @Test
    fun tapChannelEntersIt() {
        start()
        compose.onNodeWithText("Склад").performClick()
        entered("Склад")
    }

    @Test
    fun passwordChannelAsksRefusesWrongAndRemembersRight() {
        start()
        compose.onNodeWithText("Штаб").performClick()
        compose.waitText("Пароль канала «Штаб»")
        compose.type("Пароль", "0000")
        compose.onNodeWithText("Войти").performClick()
        // A wrong password must not enter the channel, and the refusal message names the channel.
        compose.waitText("Неверный пароль канала «Штаб»")
        // The panel is still open after the refusal, so «Штаб» can be tapped again for a second
        // prompt.
        compose.onNodeWithText("Штаб").performClick()
        compose.type("Пароль", "1234")
        compose.onNodeWithText("Войти").performClick()
        entered("Штаб")
        // Going to «Лобби» and back checks that the right password was remembered: the second
        // entry into «Штаб» happens without typing it again.
        panel()
        // Index 0 picks the first of possibly several nodes reading «Лобби».
        compose.onAllNodesWithText("Лобби")[0].performClick()
        entered("Лобби")
        panel()
        compose.onNodeWithText("Штаб").performClick()
        entered("Штаб")
    }

    @Test
    fun createChannelWithThemeAndEmblemThenRoom() {
        start()
        compose.onNodeWithText("СОЗДАТЬ").performClick()
        compose.type("Название", "Рейд")
        // «Игровой» picks the theme that the snapshot later records as 2 for this channel.
        compose.onNodeWithText("Игровой").performClick()
        compose.onNodeWithText("Выбрать эмблему").performClick()
        // A solid 300×200 ARGB bitmap, saved as PNG, answers the picker that «Выбрать эмблему»
        // opened.
        pickImage(png(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2266AA.toInt()) }))
        compose.waitText("Эмблема выбрана")
        compose.onNodeWithText("Создать").performClick()
        compose.waitText("Рейд")
        // The emblem is stored once any channel in the snapshot reports has_emblem. Only after
        // that are the theme and the emblem bytes checked.
        compose.waitUntil(5_000) { snapshot().getJSONArray("channels").let { a -> (0 until a.length()).any { a.getJSONObject(it).optBoolean("has_emblem") } } }
        val id = channelId("Рейд")
        // channel_themes is keyed by the channel id as a string, hence the id interpolated into
        // the key.
        assertEquals(2, snapshot().getJSONObject("channel_themes").getInt("$id"))
        // emblemBytes takes a UInt, so the Int id read from JSON is converted.
        assertNotNull(CoreBridge.get().emblemBytes(id.toUInt()))
        compose.onNodeWithText("СОЗДАТЬ").performClick()
        // The second «СОЗДАТЬ» offers «Комната», which opens a «Новая комната» dialog with its own
        // name field.
        compose.onNodeWithText("Комната").performClick()
        compose.waitText("Новая комната")
        compose.type("Название", "Связь")
        compose.onNodeWithText("Создать").performClick()
        compose.waitText("Связь")
        compose.onNodeWithContentDescription("Меню «Связь»").assertExists()
    }

    @Test
    fun renameAndDeleteOwnChannel() {
        start()
        compose.onNodeWithText("СОЗДАТЬ").performClick()
        compose.type("Название", "Старый")
        compose.onNodeWithText("Создать").performClick()
        compose.waitText("Старый")
        compose.onNodeWithContentDescription("Меню «Старый»").performClick()
        compose.onNodeWithText("Переименовать").performClick()
        // The rename field is matched as the editable node holding the old name.
        // performTextReplacement swaps the whole text in one step.
        compose.onNode(hasSetTextAction() and hasText("Старый")).performTextReplacement("Новый")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitText("Канал «Старый» теперь «Новый»")
        // The wait ends when the menu button reappears under the new name, so the next tap finds
        // it.
        compose.waitUntil(5_000) { !gone("Меню «Новый»", desc = true) }
        compose.onNodeWithContentDescription("Меню «Новый»").performClick()
        compose.onNodeWithText("Удалить канал").performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitText("Канала «Новый» больше нет")
        // Deletion is confirmed both by the message and by the channel's menu button disappearing.
        compose.waitUntil(5_000) { gone("Меню «Новый»", desc = true) }
    }

    @Test
    fun pinDialogShowsPinAndQrAndTypedPinEnters() {
        start()
        val pin = showPin()
        compose.onNodeWithContentDescription("QR канала").assertExists()
        compose.onNodeWithText("Готово").performClick()
        // The PIN is typed without its dash, as showPin returns it.
        compose.type("Пин из 8 цифр", pin)
        compose.onNodeWithText("ВОЙТИ").performClick()
        entered("Штаб")
        // Entering by PIN also posts a notice naming the channel.
        compose.waitText("Вход по пину: «Штаб»")
    }

    @Test
    fun wrongPinIsRefused() {
        start()
        // The field is found by its label and edit action, and the PIN is entered in its dashed
        // form.
        compose.onNode(hasSetTextAction() and hasText("Пин из 8 цифр")).performTextInput("1234-5678")
        compose.onNodeWithText("ВОЙТИ").performClick()
        compose.waitText("Пин не подходит или устарел")
    }

    @Test
    fun pinQrImageDecodesBackToThePinAndEnters() {
        start()
        val pin = showPin()
        compose.onNodeWithText("Готово").performClick()
        // An invite is built for the same host and the shown PIN. The round trip Qr.decode then
        // Invite.parse must give the PIN back before the image is handed to the app.
        val qr = Qr.encode(Invite.buildPin("pin.test", pin))!!
        assertEquals(pin, Invite.parse(Qr.decode(qr)!!)?.pin)
        compose.onNodeWithContentDescription("QR из картинки").performClick()
        pickImage(png(qr))
        entered("Штаб")
    }

    @Test
    fun imageWithoutQrIsNotAnInvite() {
        start()
        compose.onNodeWithContentDescription("QR из картинки").performClick()
        // eraseColor(-1) fills the bitmap with opaque white, so the image holds no code and
        // decoding finds no invite.
        pickImage(png(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(-1) }))
        compose.waitText("QR не распознан")
    }

    @Test
    fun leaveReturnsToLobby() {
        start()
        compose.onNodeWithText("Склад").performClick()
        entered("Склад")
        panel()
        compose.onNodeWithContentDescription("Меню «Склад»").performClick()
        compose.onNodeWithText("Покинуть канал").performClick()
        // Leaving is checked in the core: current_channel must equal the id of «Лобби». The Int id
        // is widened to compare with getLong.
        compose.waitUntil(5_000) { snapshot().getLong("current_channel") == channelId("Лобби").toLong() }
    }

    @Test
    fun adminKicksWorldUser() {
        // This email is the one listed under admins in WORLD, which is what gives the «Выгнать»
        // action.
        start("admin@mail.test")
        compose.onNodeWithText("Оля").performClick()
        compose.onNodeWithText("Выгнать").performClick()
        compose.waitUntil(5_000) { gone("Оля") }
    }

    @Test
    fun lastChannelIsEnteredAgainAfterReconnect() {
        start()
        compose.onNodeWithText("Склад").performClick()
        entered("Склад")
        // After disconnecting, the app returns to its connect screen. connectTo then reconnects to
        // the same host.
        compose.onNodeWithContentDescription("Отключиться").performClick()
        compose.waitText("ПОДКЛЮЧИТЬСЯ")
        compose.connectTo("pin.test")
        compose.waitChannelView()
        // The app should re-enter «Склад» on its own after reconnecting. This gets a longer 8 s
        // wait because it follows a fresh connection, and optLong yields 0 until the field is
        // present.
        compose.waitUntil(8_000) { snapshot().optLong("current_channel") == channelId("Склад").toLong() }
    }

    @Test
    fun notificationChannelExtraOpensIt() {
        start()
        // What the system does when the notification is tapped while the activity is on top.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(compose.activity, Intent(compose.activity.intent).putExtra("open_channel_name", "Склад"))
        // optLong gives 0 while current_channel is absent, so the poll keeps waiting instead of
        // throwing.
        compose.waitUntil(5_000) { snapshot().optLong("current_channel") == channelId("Склад").toLong() }
    }

    /**
     * By default the user signs up as a plain account; adminKicksWorldUser passes the admin email
     * instead.
     */
    private fun start(email: String = "boec@mail.test") {
        compose.signUp("pin.test", email)
        panel()
    }

    private fun panel() {
        compose.onNodeWithText("Каналы").performClick()
        // Waiting for the panel heading «КАНАЛЫ» ensures the panel is open before its entries are
        // tapped.
        compose.waitText("КАНАЛЫ")
    }

    /** The panel has closed onto the channel view, whose header names [name]. */
    private fun entered(name: String) = compose.waitUntil(5_000) {
        // Both conditions are needed, because the name alone would still match the panel's own
        // list entry.
        gone("КАНАЛЫ") && compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Returns true when no node matches. desc switches matching from text to content description.
     * Negated, it also serves to wait for something to appear.
     */
    private fun gone(text: String, desc: Boolean = false) =
        (if (desc) compose.onAllNodes(androidx.compose.ui.test.hasContentDescription(text))
        else compose.onAllNodesWithText(text)).fetchSemanticsNodes().isEmpty()

    /** Opens «Пин и QR-приглашение» of «Штаб» and reads the PIN it shows. */
    private fun showPin(): String {
        compose.onNodeWithContentDescription("Меню «Штаб»").performClick()
        compose.onNodeWithText("Пин и QR-приглашение").performClick()
        // Matches any node whose text is exactly four digits, a dash and four digits, such as
        // 1234-5678.
        val grouped = SemanticsMatcher("pin") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d{4}-\\d{4}").matches(it.text) } == true
        }
        compose.waitUntil(5_000) { compose.onAllNodes(grouped).fetchSemanticsNodes().isNotEmpty() }
        // Takes the node's first text and strips the dash, so 1234-5678 becomes 12345678, the form
        // the entry field and Invite.buildPin are given.
        return compose.onNode(grouped).fetchSemanticsNode().config[SemanticsProperties.Text][0].text.replace("-", "")
    }

    /**
     * Writes the bitmap as PNG to a new temp file. The quality argument has no effect for the
     * lossless PNG format.
     */
    private fun png(bmp: Bitmap): File =
        File.createTempFile("pick", ".png").apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }

    /** The system picker answers the app's last request with [file]. */
    private fun pickImage(file: File) {
        // waitForIdle lets the preceding click finish, so the start-for-result request exists
        // before it is taken.
        compose.waitForIdle()
        val sh = shadowOf(compose.activity)
        val req = sh.nextStartedActivityForResult
        sh.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Parses the core's state anew on each call, so polling loops see current values.
     */
    private fun snapshot() = JSONObject(CoreBridge.get().snapshotJson())

    /**
     * first throws if no channel carries that name.
     */
    private fun channelId(name: String): Int = snapshot().getJSONArray("channels").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("name") == name }.getInt("id")
    }

    companion object {
        const val WORLD = """{
            "channels": [{"name": "Штаб", "password": "1234", "theme": 2}, {"name": "Склад"}],
            "users": [{"id": 2, "account": 102, "nick": "Оля", "channel": "Склад"}],
            "admins": ["admin@mail.test"]
        }"""
    }
}
