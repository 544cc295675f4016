/*
 * Hosts the whole UI in one activity and connects the broadcast controls to Android's permission
 * and consent screens. onCreate reads notification extras, attaches the session and notification
 * watchers to the view model's snapshot, and applies audio and accent settings. It then installs
 * Broadcast callbacks that send camera requests through startCamera and screen requests through
 * the capture consent launcher. Camera and screen capture exclude each other: starting one stops
 * the other service before the live overlay is shown. Later notification taps arrive through
 * onNewIntent and go through the same extra parsing.
 */
package ru.brivoro.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import ru.brivoro.app.broadcast.Broadcast
import ru.brivoro.app.broadcast.BroadcastMode
import ru.brivoro.app.broadcast.BroadcastOverlay
import ru.brivoro.app.broadcast.CameraCapture
import ru.brivoro.app.broadcast.CameraService
import ru.brivoro.app.broadcast.ScreenCaptureService
import ru.brivoro.app.core.PendingDm
import ru.brivoro.app.core.PendingOpenChannel
import ru.brivoro.app.core.Updater
import ru.brivoro.app.ui.AudioPrefs
import ru.brivoro.app.ui.GsToast
import ru.brivoro.app.ui.MainScreen
import ru.brivoro.app.ui.ThemeAccent

/**
 * Единственная активность: поднимает наблюдатели сессии и уведомлений и показывает главный экран.
 */
class MainActivity : ComponentActivity() {
    private val vm: GsViewModel by viewModels()

    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Трансляция: доступ к камере, согласие на захват экрана, окошко поверх приложений.
    private var cameraFront = false
    /**
     * On a grant the camera starts on the side saved in cameraFront, because the permission result
     * carries no argument of its own.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCamera(cameraFront) else GsToast.show("Без доступа к камере трансляции не будет")
    }
    /**
     * A cancelled consent or missing result data ends here with nothing started. Otherwise the
     * camera service is stopped first, so only screen capture runs, and the result code and data
     * go to the service that builds the projection.
     */
    private val screenConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode != RESULT_OK || data == null) return@registerForActivityResult
        CameraService.stop(this)
        ScreenCaptureService.start(this, r.resultCode, data)
        showOverlay()
    }
    /**
     * The settings screen returns no useful result, so on return the overlay is shown only if a
     * broadcast is still running.
     */
    private val overlayPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (Broadcast.mode.value != BroadcastMode.NONE) BroadcastOverlay.show(this, Broadcast.accentArgb)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        takeOpenExtras(intent)
        SessionWatcher.attach(this, vm.snapshot)
        NotificationWatcher.attach(this, vm.snapshot)
        AudioPrefs.apply(this)
        ThemeAccent.load(getSharedPreferences("gs", MODE_PRIVATE))
        // Запись о падении читается один раз: при пересоздании активности её уже нет.
        val crash = if (savedInstanceState == null) GsApp.takeCrash(this) else null
        // Like the crash record, the update check runs only on a fresh start and not after
        // recreation.
        if (savedInstanceState == null) Updater.check(this)
        if (Build.VERSION.SDK_INT >= 33) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        val app = applicationContext
        // These callbacks are overwritten on every onCreate, so they always point at the newest
        // activity instance. Stop and camera switch capture the application context instead.
        Broadcast.onStartCamera = ::startCamera
        Broadcast.onSwitchCamera = { CameraCapture.switchCamera(app) }
        Broadcast.onStartScreen = { shareAudio ->
            Broadcast.shareAppAudio = shareAudio
            SessionWatcher.onSystemPicker()
            screenConsent.launch((getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent())
        }
        Broadcast.onStop = { CameraService.stop(app); ScreenCaptureService.stop(app); BroadcastOverlay.hide() }
        setContent { MainScreen(vm, crash) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later intent reads see it rather than the one the activity
        // was created with.
        setIntent(intent)
        takeOpenExtras(intent)
    }

    /** Трансляция с камеры: без доступа к камере сначала спрашиваем его; экран при этом гаснет. */
    private fun startCamera(front: Boolean) {
        // Without the permission, the requested side is saved and the request is launched. The
        // permission callback then calls this method again.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraFront = front
            cameraPermission.launch(Manifest.permission.CAMERA)
            return
        }
        ScreenCaptureService.stop(this)
        CameraService.start(this, front)
        showOverlay()
    }

    /** Окошко «В ЭФИРЕ»; без разрешения рисовать поверх приложений — экран настроек, где его дают. */
    private fun showOverlay() {
        if (!BroadcastOverlay.needsPermission(this)) return BroadcastOverlay.show(this, Broadcast.accentArgb)
        // The watcher is notified before any system screen opens, the same as before the
        // screen-capture consent.
        SessionWatcher.onSystemPicker()
        overlayPermission.launch(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
    }

    /** Переход из уведомления: канал по имени или диалог по аккаунту собеседника. */
    private fun takeOpenExtras(i: Intent?) {
        i?.getStringExtra("open_channel_name")?.let { PendingOpenChannel.value = it }
        // The hasExtra check means the 0L default is never written when the key is absent.
        if (i?.hasExtra("open_dm") == true) PendingDm.value = i.getLongExtra("open_dm", 0L)
    }

    companion object {
        /** Ник по умолчанию (тот же, что GsStrings.defaultNick без строк ядра). */
        const val DEFAULT_NICK = "Без имени"
    }
}
