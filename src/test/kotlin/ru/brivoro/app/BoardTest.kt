/*
 * Drives the board screen of MainActivity under Robolectric. Each test signs up, opens «Планшет»
 * and works through the UI with Compose test actions, then checks the results by waiting on
 * on-screen text. Picking a picture is simulated by answering the activity's pending
 * start-for-result request with a file URI, so the app's own result handling runs as if a gallery
 * had replied.
 */
package ru.brivoro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The channel board: pictures pinned for the channel, and the memo of its roles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")  // text fields in dialogs: robolectric#8460
class BoardTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore()).around(compose)

    /** «+ ДОБАВИТЬ», and the gallery hands back [file]. */
    private fun pick(file: File) {
        // The click has to come first, because it is what makes the activity start its picker.
        compose.onNodeWithText("+ ДОБАВИТЬ").performClick()
        val act = shadowOf(compose.activity)
        // nextStartedActivityForResult takes the request the click just started, and receiveResult
        // routes RESULT_OK with the file's URI back to the app's result callback.
        val req = act.nextStartedActivityForResult
        act.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun uploadOpenRenameRemovePicture() {
        compose.signUp("board.test")
        compose.onNodeWithText("Планшет").performClick()
        val png = File(compose.activity.cacheDir, "высота.png")
        // An 8×6 RGB PNG written into the app's cache dir gives a real, decodable image.
        ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", png)
        pick(png)
        // The uploaded entry is labelled with text containing «map-» rather than the file's own
        // name, so both the wait and the tap match by substring.
        compose.waitText("map-", substring = true)
        compose.onNodeWithText("map-", substring = true).performClick()
        // Opening the picture shows an image node whose content description contains «map-». It is
        // polled because it may appear only after the click returns.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("map-", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("← Назад").performClick()
        compose.onNodeWithContentDescription("Переименовать").performClick()
        // The rename dialog's text field is found by its set-text action. It is cleared first so
        // the new name replaces the old one instead of being appended to it.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Схема высоты")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitText("Схема высоты")
        // The first «Удалить» is the row's icon, found by content description. The second is the
        // confirming button, found by its text.
        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.onNodeWithText("Удалить").performClick()
        // Success is the renamed entry vanishing from the semantics tree. This is polled, since
        // the list may update after the click returns.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Схема высоты")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun unreadablePictureIsNotUploaded() {
        compose.signUp("board.test")
        compose.onNodeWithText("Планшет").performClick()
        // The file at this path is never written, so the app receives a URI it cannot read and
        // must show its read error instead of uploading.
        pick(File(compose.activity.cacheDir, "нет-такого.png"))
        compose.waitText("Картинку не удалось прочитать")
    }

    @Test
    fun savedRolesShowInMemoAndBlankOnesAreDropped() {
        compose.signUp("board.test")
        compose.ownChannel("Штаб")
        compose.onNodeWithText("Отряд").performClick()
        compose.onNodeWithText("Роли канала").performClick()
        // «+ РОЛЬ» is pressed twice to add two role rows. Only the first row is filled in, so the
        // second stays blank and must be dropped from the memo.
        compose.onNodeWithText("+ РОЛЬ").performClick()
        compose.onNodeWithText("+ РОЛЬ").performClick()
        compose.type("Роль 1", "Связист")
        compose.type("Задача 1", "Держать связь со штабом")
        // Several nodes can read «F3». Keeping only those under a dialog and taking index 0 picks
        // the one in the roles editor.
        compose.onAllNodes(hasText("F3") and hasAnyAncestor(isDialog()))[0].performClick()
        compose.onNodeWithText("Сохранить").performClick()
        compose.onNodeWithText("Планшет").performClick()
        compose.onNodeWithText("ПАМЯТКА").performClick()
        compose.waitText("Связист")
        // The memo must list the role with its «F3» tag, «— свободна —» and the task. The absence
        // of «описание не заполнено» shows the blank second role was dropped rather than listed
        // with a placeholder.
        listOf("F3", "— свободна —", "Держать связь со штабом").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("описание не заполнено").assertDoesNotExist()
    }
}
