/*
 * Runs the camera broadcast as a foreground service while the actual capture lives in
 * CameraCapture. The start command first promotes the service to foreground; only then does it
 * load the quality level, start capture with the requested facing and set Broadcast.mode to
 * CAMERA. A collector on Broadcast.paused re-posts the notification, whose text reflects the pause
 * state. onDestroy tears this down in reverse, and the companion start and stop helpers log or
 * swallow their own failures.
 */
package ru.brivoro.app.broadcast

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.brivoro.app.MainActivity
import ru.brivoro.app.R
import ru.brivoro.app.startForegroundAndStop

/** Foreground-сервис трансляции с камеры: держит уведомление, сам захват — в [CameraCapture]. */
class CameraService : Service() {
    /** Следит за [Broadcast.paused] и обновляет уведомление. */
    private val pauseScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Cancelled and replaced on every start command, so repeated starts never stack several
     * collectors.
     */
    private var pauseJob: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Сначала foreground; если не вышло — показать уведомление и остановиться.
        val started = runCatching {
            // The three-argument startForeground with a service type exists only from API 29;
            // older systems get the two-argument form.
            if (Build.VERSION.SDK_INT >= 29) startForeground(
                NOTIF_ID, notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            )
            else startForeground(NOTIF_ID, notification())
        }
        if (started.isFailure) {
            Log.w("gs-cam2", "startForeground(camera) не прошёл — без сервиса")
            startForegroundAndStop(NOTIF_ID) { notification() }
            return START_NOT_STICKY
        }
        // With a null intent or no extra, the facing stays whatever CameraCapture already holds.
        val front = intent?.getBooleanExtra(EXTRA_FRONT, CameraCapture.front) ?: CameraCapture.front
        BroadcastQuality.load(this)
        CameraCapture.start(applicationContext, front)
        Broadcast.mode.value = BroadcastMode.CAMERA
        // Перерисовывать уведомление при каждой смене паузы.
        pauseJob?.cancel()
        // StateFlow delivers its current value at once, so the notification is re-posted
        // immediately and again on each change; runCatching keeps one failed notify from ending
        // the collector.
        pauseJob = pauseScope.launch {
            Broadcast.paused.collect {
                runCatching {
                    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, notification())
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        pauseScope.cancel()
        CameraCapture.stop()
        // The mode is reset only if it is still CAMERA, so a mode set elsewhere in the meantime is
        // not overwritten.
        if (Broadcast.mode.value == BroadcastMode.CAMERA) Broadcast.mode.value = BroadcastMode.NONE
        super.onDestroy()
    }

    /**
     * The channel is registered on every call, so the notification can be built before anything
     * else has created it.
     */
    fun notification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Трансляция с камеры", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Мой Эфир — трансляция с камеры")
            .setContentText(if (Broadcast.paused.value) "Связь потеряна — эфир на паузе" else "Канал видит твою камеру")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "brivoro_camera"
        const val NOTIF_ID = 3

        fun start(context: Context, front: Boolean) {
            runCatching {
                context.startForegroundService(
                    Intent(context, CameraService::class.java)
                        .putExtra(EXTRA_FRONT, front)
                )
            }.onFailure { Log.w("gs-cam2", "сервис камеры не стартовал: ${it.message}") }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, CameraService::class.java)) }
        }

        /**
         * The same key is written by start and read in onStartCommand.
         */
        private const val EXTRA_FRONT = "front"
    }
}
