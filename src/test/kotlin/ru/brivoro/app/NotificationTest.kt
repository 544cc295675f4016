/*
 * Robolectric tests of notifications while the app is in the background. ProcessStart makes
 * ProcessLifecycleOwner live and grants POST_NOTIFICATIONS, and FreshCore loads a world whose
 * timed events bring channel messages and one DM. Each test signs up, moves the activity to
 * CREATED and reads what NotificationManager has posted. The tests cover replying from a
 * notification, opening the conversation from it, plain channel messages, the mentions-only
 * preference and a muted channel.
 */
package ru.brivoro.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Snapshot

/**
 * What the system does at the app's start and Robolectric leaves out: the manifest's startup
 * provider makes ProcessLifecycleOwner live (Robolectric creates providers only when asked, and
 * keeps one AppInitializer per JVM, so later tests attach it to their own application); the user
 * has allowed notifications.
 */
class ProcessStart : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A lifecycle still INITIALIZED means that no startup provider has run in this JVM yet.
        // Otherwise the JVM's AppInitializer has already run, so the initializer is created
        // directly against this test's application.
        if (ProcessLifecycleOwner.get().lifecycle.currentState == Lifecycle.State.INITIALIZED)
            Robolectric.setupContentProvider(InitializationProvider::class.java)
        else ProcessLifecycleInitializer().create(app)
    }
}

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * ProcessStart sits between FreshCore and the activity rule, so the process lifecycle is live
     * before MainActivity launches.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore(WORLD)).around(ProcessStart()).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()
    private fun posted() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.toList()
    /**
     * Returns the messages of a MessagingStyle notification, or its plain text as a one-item list
     * when it has no such style.
     */
    private fun texts(n: Notification) =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)?.messages?.map { it.text.toString() }
            ?: listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    /**
     * Channel notifications are told apart by their title, the channel name followed by the
     * sender's nick.
     */
    private fun channelNotifs() = posted().filter { it.notification.extras.getCharSequence(Notification.EXTRA_TITLE) == "Лобби · Оля" }
    private fun waitPosted(text: String) = compose.waitUntil(15_000) { posted().any { text in texts(it.notification) } }

    /** The app leaves the screen (ProcessLifecycleOwner stops 700 ms after the last activity). */
    private fun background() {
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // One second of main-looper time covers the 700 ms delay, so the process lifecycle has
        // stopped when this returns.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    private fun foreground() {
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    @Test
    fun dmInBackgroundNotifiesRepliesAndOpensConversation() {
        compose.signUp("notif.test")
        background()
        waitPosted("Ты где?")
        // Оля's account is 45, the DM summary's fixed id: her conversation keeps its own id.
        val dm = posted().single { "Ты где?" in texts(it.notification) }
        val reply = dm.notification.actions.single { it.title == "Ответить" }
        val answer = Intent().also {
            RemoteInput.addResultsToIntent(reply.remoteInputs, it, Bundle().apply { putCharSequence(Notifications.KEY_REPLY, "Иду") })
        }
        // Sending the reply action's PendingIntent with the filled-in intent plays the system
        // delivering typed text; idling the main looper lets its receiver run.
        reply.actionIntent.send(app, 0, answer)
        shadowOf(Looper.getMainLooper()).idle()
        // The reply reaches the core as a DM under the sender's account 45, and then it appears in
        // the notification too.
        compose.waitUntil(5_000) { Snapshot.parse(CoreBridge.get().snapshotJson()).dms[45].orEmpty().any { it.body == "Иду" } }
        waitPosted("Иду")

        // The tap: the system brings the activity back and hands it the notification's intent.
        dm.notification.contentIntent.send()
        // The content intent starts the activity; that intent is taken here and delivered below
        // through onNewIntent once the activity is resumed.
        val open = shadowOf(app).nextStartedActivity
        foreground()
        val launched = compose.activity.intent
        compose.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open) }
        compose.waitText("в сети")
        compose.onNodeWithText("Ты где?").assertExists()
        compose.onNodeWithText("Иду").assertExists()
        // Opening the conversation removes its notification.
        assertTrue(posted().none { it.id == dm.id })
        // ActivityScenario follows only an activity whose intent matches its launch intent.
        compose.activity.intent = launched
    }

    @Test
    fun channelMessageInBackgroundNotifies() {
        compose.signUp("notif.test")
        background()
        // The notification must hold exactly this one message; «Всем привет», due at 500 ms, must
        // not be in it.
        compose.waitUntil(15_000) { channelNotifs().any { texts(it.notification) == listOf("Сбор в 18:00") } }
        foreground()
    }

    @Test
    fun mentionsOnlySkipsMessagesWithoutMention() {
        // The preference is written before sign-up, so the app reads it from the start.
        app.getSharedPreferences("gs", Context.MODE_PRIVATE).edit().putBoolean("notify_mentions_only", true).commit()
        compose.signUp("notif.test")
        background()
        waitPosted("Ты где?")
        // The DM at 6000 ms has been posted, so the plain channel message at 5000 ms has already
        // arrived and left no channel notification. The mention at 7000 ms must then come through.
        assertEquals(emptyList<Any>(), channelNotifs())
        compose.waitUntil(15_000) { channelNotifs().any { texts(it.notification) == listOf("@Без имени, ты с нами?") } }
        foreground()
    }

    @Test
    fun mutedChannelDoesNotNotify() {
        compose.signUp("notif.test")
        compose.onNodeWithText("Каналы").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Меню «Лобби»").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Меню «Лобби»").performClick()
        compose.onNodeWithText("Заглушить уведомления").performClick()
        background()
        // Three events carry "text" (500, 5000 and 7000 ms), so a snapshot with three messages
        // means every channel message has reached the core, and none of them notified.
        compose.waitUntil(15_000) { Snapshot.parse(CoreBridge.get().snapshotJson()).messages.size == 3 }
        waitPosted("Ты где?")
        assertEquals(emptyList<Any>(), channelNotifs())
        foreground()
    }

    companion object {
        /**
         * Timeline from core start, all from user 2 with account 45: a channel greeting at 500 ms,
         * a channel message at 5000 ms, the DM at 6000 ms and a channel message naming «Без имени»
         * at 7000 ms.
         */
        const val WORLD = """{
            "users": [{"id": 2, "account": 45, "nick": "Оля"}],
            "events": [
                {"after_ms": 500, "from": 2, "text": "Всем привет"},
                {"after_ms": 5000, "from": 2, "text": "Сбор в 18:00"},
                {"after_ms": 6000, "from": 2, "dm": "Ты где?"},
                {"after_ms": 7000, "from": 2, "text": "@Без имени, ты с нами?"}]
        }"""
    }
}
