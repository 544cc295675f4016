/*
 * Runs the broadcast flows of the channel view under Robolectric. The broadcast menu queues
 * CameraService, or ScreenCaptureService after a consent activity. runService then creates and
 * starts that service from its intent as the system would. Results are read from Broadcast's
 * shared state, from views added to the window manager, and from CoreBridge for a watched stream's
 * volume and mute. Controllers are destroyed after each test, and the overlay and its permission
 * are reset.
 */
package ru.brivoro.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import ru.brivoro.app.broadcast.Broadcast
import ru.brivoro.app.broadcast.BroadcastMode
import ru.brivoro.app.broadcast.BroadcastOverlay
import ru.brivoro.app.broadcast.CameraService
import ru.brivoro.app.broadcast.ScreenCaptureService
import ru.brivoro.app.core.CoreBridge

/** Camera and screen broadcast from the channel view, the overlay, and watching streams. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore(WORLD)).around(compose)
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the controllers created by runService. Each is destroyed after the test unless the
     * test removes it first.
     */
    private val services = mutableListOf<ServiceController<*>>()

    /**
     * Besides destroying the services, this hides the overlay and takes back the overlay
     * permission after each test.
     */
    @After fun stopServices() { services.forEach { it.destroy() }; BroadcastOverlay.hide(); ShadowSettings.setCanDrawOverlays(false) }

    private fun broadcastMenu(item: String) {
        compose.onNodeWithContentDescription("Трансляция").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** The started service's intent, run as the system would run it. */
    private fun <T : android.app.Service> runService(cls: Class<T>): T {
        // Takes the next intent from Robolectric's queue of started services, since starting a
        // service there runs nothing by itself.
        val intent = shadowOf(app).nextStartedService
        assertEquals(cls.name, intent.component?.className)
        // Creates the service and delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).also { services += it }.get()
    }

    /** Texts of the overlay windows that the app added over other apps. */
    private fun overlayTexts(): List<String> {
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        // Walks depth-first: a TextView gives its text, and a ViewGroup gives the texts of all its
        // children in order.
        fun walk(v: View): List<String> = (if (v is TextView) listOf(v.text.toString()) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return wm.views.flatMap(::walk)
    }

    /** A control of the full-screen view; its overlay hides after 3 s, and a tap brings it back. */
    private fun fullScreenControl(m: SemanticsMatcher): SemanticsNodeInteraction {
        // When the control is hidden, the one clickable node in the dialog is tapped to bring the
        // controls back. onNode fails if more than one node matches.
        if (compose.onAllNodes(m).fetchSemanticsNodes().isEmpty()) compose.onNode(hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        return compose.onNode(m)
    }

    private fun cameraOn(): CameraService {
        // Camera and overlay permissions are granted before sign-up, so «С камеры» starts the
        // service straight away.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowSettings.setCanDrawOverlays(true)
        compose.signUp("video.test")
        broadcastMenu("С камеры")
        return runService(CameraService::class.java)
    }

    @Test
    fun cameraBroadcastRunsInForegroundWithOverlayAndOwnStreamShows() {
        val svc = cameraOn()
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        assertEquals(BroadcastMode.CAMERA, Broadcast.mode.value)
        // The window added over other apps shows «В ЭФИРЕ».
        assertTrue("В ЭФИРЕ" in overlayTexts())
        // No camera on this host: the encoder's output is pushed as the encoder would push it.
        CoreBridge.get().pushVideoEncoded(0u, 1u, true, 0u, byteArrayOf(0, 0, 0, 1, 0x65))
        // The pushed frame makes the user's own stream appear as a tile labelled «Без имени (ты)».
        compose.waitText("Без имени (ты)")
        compose.onNodeWithText("Без имени (ты)").performClick()
        compose.onNode(isDialog()).assertExists()
        // One's own stream has no sound controls.
        compose.onNodeWithContentDescription("Звук трансляции вкл/выкл").assertDoesNotExist()
    }

    @Test
    fun switchCameraTurnsToTheOtherSide() {
        cameraOn()
        // Whichever side is current at the start, the switch must give the opposite one.
        val front = Broadcast.cameraFront.value
        broadcastMenu("Сменить камеру")
        assertEquals(!front, Broadcast.cameraFront.value)
    }

    @Test
    fun stopEndsServiceAndOverlay() {
        cameraOn()
        broadcastMenu("Остановить трансляцию")
        // Drains the queue of stopped services until it yields null.
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component?.className }.toList()
        assertTrue(CameraService::class.java.name in stopped)
        assertTrue(overlayTexts().isEmpty())
        // The controller is removed before it is destroyed, so @After does not destroy it again.
        // The mode is checked only after this destroy.
        services.removeAt(0).destroy()
        assertEquals(BroadcastMode.NONE, Broadcast.mode.value)
    }

    @Test
    fun screenBroadcastWithAppAudioAsksConsentAndStartsCapture() {
        // The flag is cleared first, so the check below shows that the menu item set it.
        Broadcast.shareAppAudio = false
        compose.signUp("video.test")
        broadcastMenu("Экран со звуком приложений")
        assertTrue(Broadcast.shareAppAudio)
        val act = shadowOf(compose.activity)
        // The consent request is the activity started for a result. It is answered with RESULT_OK
        // and a bare intent.
        val consent = act.nextStartedActivityForResult
        assertNotNull(consent)
        act.receiveResult(consent.intent, Activity.RESULT_OK, Intent("consent"))
        val svc = runService(ScreenCaptureService::class.java)
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        // This host hands out no MediaProjection, so the service ends itself without a broadcast.
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertEquals(BroadcastMode.NONE, Broadcast.mode.value)
    }

    @Test
    fun streamShowsAsTileOpensFullScreenAndItsSoundReachesCore() {
        compose.signUp("video.test")
        compose.waitText("Оля")  // the roster strip, then her stream's tile
        // Index 1 is taken as her stream tile, since the roster entry comes first.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Оля")).fetchSemanticsNodes().size >= 2 }
        compose.onAllNodes(hasText("Оля"))[1].performClick()
        // The volume slider is the node with a progress range. Setting it to 1.5 must reach the
        // core as volume 1.5 for user 2, Оля's id in WORLD, not her account 102.
        fullScreenControl(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        compose.waitUntil(5_000) { CoreBridge.get().userVolume(2u) == 1.5f }
        fullScreenControl(hasContentDescription("Звук трансляции вкл/выкл")).performClick()
        // The sound toggle mutes that same user 2 in the core.
        compose.waitUntil(5_000) { CoreBridge.get().isUserMuted(2u) }
    }

    @Test
    fun withoutCameraPermissionItIsAskedAndNothingStarts() {
        compose.signUp("video.test")
        broadcastMenu("С камеры")
        // Only the camera permission is requested, and no service is queued.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun withoutOverlayPermissionItsSettingsScreenOpens() {
        // Camera is granted but the overlay permission stays off. The service still starts, while
        // the overlay settings screen opens for this package.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.signUp("video.test")
        broadcastMenu("С камеры")
        runService(CameraService::class.java)
        val settings = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:ru.brivoro.app", settings.dataString)
        assertFalse("В ЭФИРЕ" in overlayTexts())
    }

    companion object {
        /**
         * Оля is the only other user and the only one with a "video" entry, which is the stream
         * watched in streamShowsAsTileOpensFullScreenAndItsSoundReachesCore.
         */
        const val WORLD = """{"users": [{"id": 2, "account": 102, "nick": "Оля", "video": "кадр"}]}"""
    }
}
