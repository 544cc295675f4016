/*
 * Robolectric UI tests of direct messages: each test rebuilds the core with a scripted world
 * through FreshCore before MainActivity launches. It then signs up, opens the DM sender's
 * conversation from «Личные» and drives the compose tree. DmTest sends a text and a picked photo.
 * DmLinkDownTest adds a scripted link loss and checks that a send made while reconnecting reports
 * the core's error. WORLD leaves one %s slot at the end of its events array so that a test can
 * append events.
 */
package ru.brivoro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DmTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * FreshCore is the outer rule, so the core and its world.json exist before the activity
     * starts; formatting with an empty string leaves only the one incoming DM.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore(WORLD.format(""))).around(compose)

    @Test
    fun sendTextShowsInFeed() {
        compose.openOlya()
        compose.waitText("Привет, ты где?")
        compose.type("Сообщение", "Уже иду")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitText("Уже иду")
        compose.onNodeWithText("отправлено").assertExists()
    }

    @Test
    fun sendPhotoAndOpenFullScreen() {
        compose.openOlya()
        val file = File(compose.activity.cacheDir, "shot.png")
        // A real 64×48 PNG in the cache dir, handed back below as the picker's answer.
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithContentDescription("Фото").performClick()
        val shadow = shadowOf(compose.activity)
        // The tap on «Фото» started an activity for a result; that request is answered with the
        // file's URI, as the system picker would.
        val asked = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The sent photo shows up asynchronously as a node described «фото»; a tap on it must open
        // a dialog.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("фото")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("фото").performClick()
        compose.onNode(isDialog()).assertExists()
    }

    companion object {
        const val WORLD = """{
            "users": [{"id": 2, "account": 45, "nick": "Оля"}],
            "events": [{"after_ms": 3000, "from": 2, "dm": "Привет, ты где?"}%s]
        }"""
    }
}

/** The link drops (Reconnecting: the channel view stays) while a DM is being written. */
@RunWith(RobolectricTestRunner::class)
class DmLinkDownTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The appended text starts with a comma because it follows the DM event inside the events
     * array.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore(DmTest.WORLD.format(""", {"after_ms": 6000, "lost": 8000}"""))).around(compose)

    @Test
    fun sendWhileNotConnectedShowsCoreError() {
        compose.openOlya()
        // The link loss is scheduled at 6000 ms, so the wait allows 10 s for the reconnecting
        // banner.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Нет связи с сервером, переподключение…")).fetchSemanticsNodes().isNotEmpty() }
        compose.type("Сообщение", "Ау")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitText("Нет связи с сервером — сообщение не отправлено")
    }
}

/** Оля's DM puts her in «Личные»; her conversation opens from there. */
fun AppRule.openOlya() {
    signUp("dm.test")
    onNodeWithText("Личные").performClick()
    // The DM event arrives 3000 ms in, and the sender's row appears in «Личные» only then.
    waitUntil(15_000) { onAllNodes(hasText("Оля")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText("Оля").performClick()
    waitText("в сети")
}
