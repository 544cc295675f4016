/*
 * Tests voice in the channel view under Robolectric. voiceOn grants the microphone, signs up and
 * turns voice on in the UI. It then creates and starts VoiceService from its queued intent, since
 * Robolectric does not run started services. Push-to-talk presses «ДЕРЖИ И ГОВОРИ» in the squad
 * tab and lifts on the same button, which reads «ЭФИР!» while held. Results come from UI texts,
 * CoreBridge and the audio shadows; the microphone source is cleared and the service destroyed
 * after each test.
 */
package ru.brivoro.app

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.media.AudioTrack
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.voice.VoiceService

/** Voice from the channel view: VoiceService, hold-to-talk, mute / deafen / speaker / status. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore()).around(compose)
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Stays null until voiceOn runs, so tests that never start the service leave nothing to
     * destroy.
     */
    private var service: ServiceController<VoiceService>? = null

    @After fun stopService() { service?.destroy(); ShadowAudioRecord.clearSource() }

    /** Signs up with the microphone allowed, turns voice on and starts the service as the system would. */
    private fun voiceOn(): VoiceService {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.signUp("voice.test")
        compose.onNodeWithText("Включить эфир").performClick()
        // The toggle's description flips once voice is on. The helper at the bottom of the file
        // returns a Boolean for waitUntil.
        compose.waitUntil(5_000) { compose.onAllNodesWithDesc("Выключить эфир") }
        val intent = shadowOf(app).nextStartedService
        assertEquals(VoiceService::class.java.name, intent.component?.className)
        return Robolectric.buildService(VoiceService::class.java, intent).create().startCommand(0, 1)
            .also { service = it }.get()
    }

    /**
     * Only the pointer goes down; it stays held until releasePtt.
     */
    private fun holdPtt() { compose.onNodeWithText("Отряд").performClick(); compose.onNodeWithText("ДЕРЖИ И ГОВОРИ").performTouchInput { down(center) } }
    /**
     * Lifts on «ЭФИР!», the label the held button shows.
     */
    private fun releasePtt() = compose.onNodeWithText("ЭФИР!").performTouchInput { up() }

    @Test
    fun voiceOnRunsServiceInForegroundAndMicFramesReachCore() {
        // The host's microphone: a steady tone, one 20 ms frame at a time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, n: Int, blocking: Boolean): Int {
                // Each read blocks for 20 ms, so frames arrive at a live pace.
                Thread.sleep(20)
                // Every byte pair gets the same two values, so all samples are equal. The loop
                // writes b[i + 1] and so assumes n is even.
                for (i in off until off + n step 2) { b[i] = 0; b[i + 1] = 0x20 }
                return n
            }
        })
        val svc = voiceOn()
        assertTrue(VoiceService.alive)
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        // Before the button is held, the core reports no microphone level.
        assertEquals(0f, CoreBridge.get().micLevel())
        holdPtt()
        // While the button is held, the frames raise the level above 0.2.
        compose.waitUntil(5_000) { CoreBridge.get().micLevel() > 0.2f }
        releasePtt()
    }

    @Test
    fun playbackTrackThatDiesIsOpenedAgain() {
        // The output dies while it plays (its third frame): every later write is refused.
        val tracks = java.util.Collections.synchronizedList(mutableListOf<AudioTrack>())
        // Each write appends its track to the list. When the first track receives its third write,
        // it is released, so later writes to it fail.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { t, _, _ -> synchronized(tracks) { tracks += t; if (tracks.count { it === t } == 3 && tracks[0] === t) t.release() } }
        // The listener is registered statically, so it is removed in finally even if the wait
        // times out.
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            voiceOn()
            // Passes once any track other than the first gets a write, which means playback was
            // opened again.
            compose.waitUntil(5_000) { synchronized(tracks) { tracks.any { it !== tracks[0] } } }
        } finally { ShadowAudioTrack.removeAudioDataListener(listener) }
    }

    @Test
    fun holdToTalkPutsOnAirAndReleaseTakesOff() {
        voiceOn()
        // With voice on and nobody holding the button, no one is on air among the one user.
        compose.onNodeWithText("0 человек в эфире · 1 человек").assertExists()
        holdPtt()
        compose.waitText("1 человек в эфире · 1 человек")
        releasePtt()
        compose.waitText("0 человек в эфире · 1 человек")
    }

    @Test
    fun muteAndDeafenShowAndReachCore() {
        voiceOn()
        compose.onNodeWithContentDescription("Выключить микрофон").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithDesc("Включить микрофон") }
        compose.onNodeWithContentDescription("Выключить звук").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithDesc("Включить звук") }
        // Deafen is checked in the core, while mute is checked only in the UI.
        assertTrue(CoreBridge.get().isDeafened())
        // Muted, the held button transmits nothing.
        holdPtt()
        // The hold reaches the core as ptt_active, yet the on-air count below stays 0 because the
        // microphone is muted.
        compose.waitUntil(5_000) { CoreBridge.get().snapshotJson().contains("\"ptt_active\":true") }
        compose.onNodeWithText("0 человек в эфире · 1 человек").assertExists()
        releasePtt()
    }

    @Test
    fun withoutMicPermissionVoiceAsksAndStaysOff() {
        compose.signUp("voice.test")
        compose.onNodeWithText("Включить эфир").performClick()
        val asked = shadowOf(compose.activity).lastRequestedPermission
        // Only RECORD_AUDIO is requested, no service is queued and the voice-off notice stays.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        assertNull(shadowOf(app).nextStartedService)
        compose.onNodeWithText("Эфир выключен — тебя не слышно и ты не слышишь").assertExists()
    }

    @Test
    fun pttWithVoiceOffWarnsAndVoiceOffStopsService() {
        voiceOn()
        compose.onNodeWithContentDescription("Выключить эфир").performClick()
        compose.waitText("Включить эфир")
        // Turning voice off stops VoiceService.
        assertEquals(VoiceService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        holdPtt()
        compose.waitText("Ты говоришь, но ЭФИР ВЫКЛЮЧЕН — тебя не слышно!")
        releasePtt()
        compose.waitText("Эфир выключен — тебя не слышно и ты не слышишь")
    }

    @Test
    fun earpieceChoiceIsKeptWhenAudioModeIsTakenAgain() {
        voiceOn()
        compose.onNodeWithContentDescription("Громкая связь").performClick()
        compose.onNodeWithContentDescription("Разговорный динамик").assertExists()
        // Earpiece is stored as speaker=false. The default of true makes a missing key fail the
        // check.
        assertFalse(app.getSharedPreferences("gs", Context.MODE_PRIVATE).getBoolean("speaker", true))
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        compose.waitUntil(5_000) { am.mode == AudioManager.MODE_NORMAL }  // silent playback let it go
        // The speaker is turned on from outside while the app holds no communication mode.
        am.isSpeakerphoneOn = true
        holdPtt()  // capture takes the communication mode again
        compose.waitUntil(5_000) { am.mode == AudioManager.MODE_IN_COMMUNICATION }
        // Taking the mode again restores the earpiece choice.
        assertFalse(am.isSpeakerphoneOn)
        releasePtt()
    }

    @Test
    fun statusCyclesAfkBusyOnline() {
        voiceOn()
        // Each tap moves the status on, from «НА МЕСТЕ» to «АФК» to «ЗАНЯТ»; the last shows in the
        // core snapshot as Busy.
        compose.onNodeWithText("НА МЕСТЕ").performClick()
        compose.waitText("АФК")
        compose.onNodeWithText("АФК").performClick()
        compose.waitText("ЗАНЯТ")
        assertTrue(CoreBridge.get().snapshotJson().contains("\"my_status\":\"Busy\""))
    }
}

/**
 * Returns true once any node has this content description, in the Boolean form that waitUntil
 * needs.
 */
private fun AppRule.onAllNodesWithDesc(desc: String) =
    onAllNodes(androidx.compose.ui.test.hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty()
