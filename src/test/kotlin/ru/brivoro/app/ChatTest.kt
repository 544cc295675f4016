/*
 * Covers the chat feed of MainActivity. ChatSteps holds the shared rule chain and UI steps.
 * ChatTest runs against a world in which «Оля» posts «Всем привет» soon after start, and
 * ChatEmptyTest runs with no world. Each test signs up, acts through Compose matchers and long
 * presses, and confirms results on screen or in Snapshot.parse of the core's JSON. File picking is
 * simulated end to end: a content URI is registered with the shadow content resolver, given a
 * cursor for name and size, and returned to the activity's pending ACTION_OPEN_DOCUMENT request.
 */
package ru.brivoro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowMediaPlayer
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.ui.formatTs

/** Steps of the chat tests: the feed, the composer, the message menu, the picker. */
abstract class ChatSteps(world: String?) {
    /**
     * Protected so the subclasses' tests drive this same activity.
     */
    protected val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The world JSON, or null for none, goes to FreshCore. As the outer rule, FreshCore applies it
     * before the activity starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore(world)).around(compose)

    /**
     * Parsed anew on each call, so waits that poll it see current state.
     */
    protected fun snap() = Snapshot.parse(CoreBridge.get().snapshotJson())

    /**
     * Text fields are matched by being editable and showing the given text. That text may be the
     * placeholder or what was typed, so a filled field is found by its content.
     */
    protected fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    protected fun send(text: String) {
        field("Сообщение…").performTextInput(text)
        compose.onNodeWithContentDescription("Отправить").performClick()
        // Returns once the sent text is on screen, so callers can act on the message right away.
        compose.waitText(text)
    }

    /** Long press on a message (on its bubble's edge, off the selectable text). */
    protected fun hold(text: String) =
        compose.onAllNodesWithText(text).onFirst().performTouchInput { longClick(Offset(4f, 4f)) }

    /** Long press on a message, then a line of its menu. */
    protected fun menu(text: String, action: String) {
        hold(text)
        // The menu appears only after the long press, so its line is awaited before the tap.
        compose.waitText(action)
        compose.onNodeWithText(action).performClick()
    }

    /** «Прикрепить» → «Файл»; the document picker answers with [name] holding [bytes]. */
    protected fun pick(name: String, bytes: ByteArray) {
        // nanoTime makes each URI distinct, so two picks with the same display name get separate
        // streams and cursors.
        val uri = Uri.parse("content://docs.test/${System.nanoTime()}")
        val resolver = shadowOf(compose.activity.contentResolver)
        // The app reads these bytes when it opens the URI.
        resolver.registerInputStream(uri, bytes.inputStream())
        // The cursor answers a name-and-size query. getColumnIndex gives DISPLAY_NAME 0, SIZE 1
        // and anything else -1. Every getString returns name and every getLong the byte count,
        // whatever the column.
        resolver.setCursor(uri, object : BaseCursor() {
            override fun getColumnIndex(column: String) = listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE).indexOf(column)
            // moveToFirst always succeeds, so the query appears to return exactly one row.
            override fun moveToFirst() = true
            override fun isNull(column: Int) = false
            override fun getString(column: Int) = name
            override fun getLong(column: Int) = bytes.size.toLong()
            override fun close() {}
        })
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        compose.onNodeWithText("Файл").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        // Checks that «Файл» requested ACTION_OPEN_DOCUMENT before the request is answered.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The attachment is ready once its «Убрать вложение» button shows.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Убрать вложение").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Lists the app's external «Downloads» folder. Either !! throws if the folder or its listing
     * is unavailable.
     */
    protected fun downloads(): List<File> =
        compose.activity.getExternalFilesDir("Downloads")!!.listFiles()!!.toList()
}

/**
 * Runs with WORLD, so «Оля» exists and her greeting arrives.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest : ChatSteps(WORLD) {

    @Test
    fun channelMessagesShowWithNickAndTime() {
        compose.signUp("chat.test")
        compose.waitText("Всем привет")
        // Both texts on a single node show that nick and body belong to the same message.
        compose.onNode(hasText("Оля") and hasText("Всем привет")).assertExists()
        // The shown time is the core's ts passed through formatTs, so the expected label is
        // derived the same way instead of being hard-coded.
        val ts = snap().messages.first { it.body == "Всем привет" }.ts
        compose.onNodeWithText(formatTs(ts)).assertExists()
    }

    @Test
    fun sendTextAndSeeIt() {
        compose.signUp("chat.test")
        send("Проверка связи")
        // One's own messages are signed with the current nick plus «(ты)».
        compose.onNodeWithText("Без имени (ты)").assertExists()
    }

    @Test
    fun replyShowsTheQuote() {
        compose.signUp("chat.test")
        compose.waitText("Всем привет")
        menu("Всем привет", "Ответить")
        compose.waitText("Ответ: Оля")
        send("И тебе")
        // The quote in the sent message shows «Оля:», and the last message's replySnippet carries
        // the quoted body.
        compose.waitText("Оля:")
        assertEquals("Всем привет", snap().messages.last().replySnippet)
    }

    @Test
    fun emojiAndStickerGoToTheFeed() {
        compose.signUp("chat.test")
        compose.onNodeWithContentDescription("Смайлы и стикеры").performClick()
        // The first node showing that escaped emoji goes into the composer, and «Отправить» sends
        // it.
        compose.onAllNodesWithText("\uD83D\uDE00").onFirst().performClick()
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitUntil(5_000) { snap().messages.any { it.body == "\uD83D\uDE00" } }
        compose.onNodeWithText("Стикеры").performClick()
        // Tapping a sticker sends it without «Отправить». The feed renders it as an image
        // described «Стикер», while its body is «:gs:» plus the sticker name and a closing colon.
        compose.onNodeWithContentDescription("stk_rocket").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Стикер").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(":gs:stk_rocket:", snap().messages.last().body)
    }

    @Test
    fun reactAndSeeTheCountThenTakeItBack() {
        compose.signUp("chat.test")
        compose.waitText("Всем привет")
        hold("Всем привет")
        // The long press shows reaction chips, each described by its emoji.
        compose.onNodeWithContentDescription("\uD83D\uDD25").performClick()
        // A count of 1 appears next to the reaction on the message.
        compose.waitText("1")
        compose.onNodeWithContentDescription("\uD83D\uDD25").assertExists()
        // A tap on one's own chip takes the reaction back.
        compose.onNodeWithContentDescription("\uD83D\uDD25").performClick()
        // Taking the reaction back removes the count. msgMeta then confirms that no message holds
        // any reaction.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("1").fetchSemanticsNodes().isEmpty() }
        assertTrue(snap().msgMeta.values.all { it.reactions.isEmpty() })
    }

    @Test
    fun pinShowsInThePinnedList() {
        compose.signUp("chat.test")
        compose.waitText("Всем привет")
        menu("Всем привет", "Закрепить")
        // Pinning adds a «Закреплено: 1» bar, which opens the list of pinned messages.
        compose.waitText("Закреплено: 1")
        compose.onNodeWithText("Закреплено: 1").performClick()
        compose.waitText("Закреплённые")
        // The pinned entry names who pinned it, matched by substring.
        compose.onNodeWithText("закрепил(а) Без имени", substring = true).assertExists()
    }

    @Test
    fun editMarksEditedAndDeleteRemoves() {
        compose.signUp("chat.test")
        send("Черновик")
        menu("Черновик", "Изменить")
        compose.waitText("Правка сообщения")
        // The edit puts the old body into the composer. After clearing it, the empty field shows
        // its «Сообщение…» placeholder again, so the new text is typed there.
        field("Черновик").performTextClearance()
        field("Сообщение…").performTextInput("Чистовик")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // The edit mark is part of a longer meta line, hence the substring match.
        compose.waitText("· изменено", substring = true)
        compose.onNodeWithText("Чистовик").assertExists()
        menu("Чистовик", "Удалить")
        compose.waitText("Удалить сообщение?")
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Чистовик").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun othersMessageOffersNoEditOrDelete() {
        compose.signUp("chat.test")
        compose.waitText("Всем привет")
        hold("Всем привет")
        compose.waitText("Закрепить")
        // On someone else's message the menu has opened (it shows «Закрепить») but offers no edit
        // or delete.
        compose.onNodeWithText("Изменить").assertDoesNotExist()
        compose.onNodeWithText("Удалить").assertDoesNotExist()
    }

    // A text field in a dialog window wider than 320 dp never idles here (robolectric#8460).
    @Test @Config(qualifiers = "w320dp-h891dp")
    fun pollCreateVoteClose() {
        compose.signUp("chat.test")
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        compose.onNodeWithText("Опрос").performClick()
        field("Вопрос").performTextInput("Куда идём?")
        field("Вариант 1").performTextInput("Лес")
        // With only one option filled, «Создать» stays disabled. Filling the second option enables
        // it.
        compose.onNodeWithText("Создать").assertIsNotEnabled()
        field("Вариант 2").performTextInput("Река")
        compose.onNodeWithText("Создать").performClick()
        compose.waitText("Куда идём?")
        compose.onNodeWithText("Лес").performClick()
        compose.waitText("✓ Лес")
        // Voting marks the chosen option with «✓» and counts one vote.
        compose.onNodeWithText("1 голос").assertExists()
        compose.onNodeWithText("Закрыть опрос").performClick()
        // After closing, the count line gains «· опрос закрыт».
        compose.waitText("1 голос · опрос закрыт")
    }

    @Test
    fun attachFileSeeItInFeedAndMediaDownloadAndOpen() {
        compose.signUp("chat.test")
        pick("отчёт.txt", "строки отчёта".toByteArray())
        compose.onNodeWithContentDescription("Отправить").performClick()
        // The send is confirmed in the snapshot by the attachment's name.
        compose.waitUntil(5_000) { snap().messages.any { it.file?.name == "отчёт.txt" } }
        compose.onNodeWithText("Медиа").performClick()
        compose.onNodeWithText("Файлы").performClick()
        compose.waitText("отчёт.txt")
        compose.onNodeWithContentDescription("Скачать").performClick()
        // The download is marked in the file row by «· скачан».
        compose.waitText("· скачан", substring = true)
        compose.onNodeWithContentDescription("Открыть").performClick()
        // nextStartedActivity pops started intents one at a time and gives null when none are
        // left, which ends the sequence. The first ACTION_VIEW is the open request, and any other
        // starts are skipped.
        val opened = generateSequence { shadowOf(compose.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
        // The file is handed to the viewer as a content URI under the app's ru.brivoro.app.files
        // authority.
        assertEquals("ru.brivoro.app.files", opened?.data?.authority)
        // single() requires that exactly one file was downloaded.
        assertEquals("строки отчёта", downloads().single().readText())
    }

    @Test
    fun imagePreviewBeforeSendingThenInTheMediaGrid() {
        compose.signUp("chat.test")
        // A blank 40×30 PNG encoded in memory gives the preview a decodable image.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        pick("кот.png", png)
        compose.onNodeWithContentDescription("Превью").assertExists()
        compose.onNodeWithContentDescription("Отправить").performClick()
        // The snapshot records the attachment's kind as «Image».
        compose.waitUntil(5_000) { snap().messages.any { it.file?.kind == "Image" } }
        compose.onNodeWithText("Медиа").performClick()
        // In the media grid, the image is found by its file name as content description.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("кот.png").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun linkGoesToTheMediaLinksList() {
        compose.signUp("chat.test")
        send("Карта тут https://maps.test/a1")
        compose.onNodeWithText("Медиа").performClick()
        compose.onNodeWithText("Ссылки").performClick()
        compose.onNodeWithText("https://maps.test/a1").performClick()
        // Opening the link must launch ACTION_VIEW with the exact URL as data.
        val opened = generateSequence { shadowOf(compose.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
        assertEquals("https://maps.test/a1", opened?.dataString)
    }

    @Test
    fun sameNamedAttachmentsDownloadToTheirOwnFiles() {
        compose.signUp("chat.test")
        // Both attachments are named «план.txt» but hold different contents.
        pick("план.txt", "первый".toByteArray())
        compose.onNodeWithContentDescription("Отправить").performClick()
        pick("план.txt", "второй".toByteArray())
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Скачать").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithContentDescription("Скачать").onFirst().performClick()
        // After the first download, that row's «Скачать» disappears, so the one left belongs to
        // the other file.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Скачать").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithContentDescription("Скачать").performClick()
        compose.waitUntil(5_000) { downloads().size == 2 }
        // Two files holding both texts show that the second download did not overwrite the first.
        assertEquals(setOf("первый", "второй"), downloads().map { it.readText() }.toSet())
    }

    @Test
    fun voiceMemoRecordsAndPlaysBack() {
        compose.signUp("chat.test")
        val mic = compose.onNodeWithContentDescription("Голосовое")
        // The mic button records while held: down starts recording, and the later up ends it.
        mic.performTouchInput { down(center) }
        compose.waitText("● Запись — отпусти, чтобы отправить")
        // No microphone here: the 20 ms frames go to the core as VoiceService's pump hands them on.
        val frame = ByteArray(1920) { if (it % 2 == 1) 0x10 else 0 }
        // 25 frames of 20 ms make 500 ms, the 0,5 s that the recognition notice later reports.
        repeat(25) { CoreBridge.get().pushCapture(frame) }
        mic.performTouchInput { up() }
        compose.waitText("Голосовое_", substring = true)
        // ShadowMediaPlayer needs media info before it will play: a duration of 500 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        compose.onNodeWithContentDescription("Слушать").performClick()
        // Playback has started once the button turns into «Пауза».
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Пауза").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Распознать").performClick()
        compose.waitText("(голосовое 0,5 с — распознавание речи здесь недоступно)")
    }

    @Test
    fun silentMemoSendsNothingAndHints() {
        compose.signUp("chat.test")
        // Press and release come at once, with no frames pushed in between.
        compose.onNodeWithContentDescription("Голосовое").performTouchInput { down(center); up() }
        compose.waitText("Зажми и говори — голосовое улетит в чат")
        // No message carries a file, so the silent memo was not sent.
        assertTrue(snap().messages.none { it.file != null })
    }

    @Test
    fun commentThreadCommentAndCount() {
        compose.signUp("chat.test")
        compose.waitText("Всем привет")
        menu("Всем привет", "Комментарии")
        compose.waitText("Ответов ещё нет — будьте первым")
        field("Комментарий…").performTextInput("Иду")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitText("Иду")
        compose.onNodeWithContentDescription("Назад").performClick()
        // Back in the feed, the message shows its comment count.
        compose.waitText("1 комментарий")
    }

    @Test
    fun blankCommentIsNotSent() {
        compose.signUp("chat.test")
        compose.waitText("Всем привет")
        menu("Всем привет", "Комментарии")
        field("Комментарий…").performTextInput("   ")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // Not sent, so the field keeps what was typed and the thread stays empty.
        field("   ").assertExists()
        compose.onNodeWithText("Ответов ещё нет — будьте первым").assertExists()
        // thread?.second must be an empty list, not null, so the thread is open and holds no
        // comments.
        assertEquals(emptyList<Any>(), snap().thread?.second)
    }

    companion object {
        /**
         * One user, «Оля» with id 2, and an event that posts «Всем привет» from user 2 after 200
         * ms. This is why tests wait for that text.
         */
        const val WORLD = """{"users":[{"id":2,"account":102,"nick":"Оля"}],
            "events":[{"after_ms":200,"from":2,"text":"Всем привет"}]}"""
    }
}

/**
 * Runs with no world, so the lobby starts without messages.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatEmptyTest : ChatSteps(null) {
    @Test
    fun emptyChatWelcomesUntilTheFirstMessage() {
        compose.signUp("quiet.test")
        compose.waitText("Добро пожаловать в «Лобби»!")
        send("Я первый")
        // The welcome line shows only while the chat is empty and is gone after the first message.
        compose.onNodeWithText("Добро пожаловать в «Лобби»!").assertDoesNotExist()
    }
}
