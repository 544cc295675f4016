/*
 * Runs screen capture as a foreground service started with the user's MediaProjection consent.
 * onStartCommand promotes the service and builds the projection. startVideo then mirrors the
 * screen into the encoder, whose frames go to the core, startPreview adds a small second display
 * for the self preview, and startAudio starts a thread that pumps app playback audio to the core.
 * Broadcast.paused is shared state: while it is true neither video nor audio reaches the core, and
 * each change refreshes the notification. stopCapture tears everything down, both before each new
 * capture and from onDestroy.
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
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.brivoro.app.MainActivity
import ru.brivoro.app.R
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.startForegroundAndStop
import ru.brivoro.app.voice.VoiceService

/**
 * Foreground-сервис демонстрации экрана: MediaProjection → виртуальный дисплей на входе
 * [ScreenHevcEncoder] → кадры в ядро; маленький второй дисплей даёт [SelfPreview],
 * звук приложений (Android 10+) идёт в ядро отдельным PCM-потоком.
 */
class ScreenCaptureService : Service() {
    /** Следит за [Broadcast.paused]: уведомление и ключевой кадр после паузы. */
    private val pauseScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Job of the collector of Broadcast.paused, launched on the main thread.
     */
    private var pauseJob: Job? = null

    private var projection: MediaProjection? = null
    private var enc: ScreenHevcEncoder? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var previewDisplay: VirtualDisplay? = null
    private var previewReader: ImageReader? = null
    private var previewThread: HandlerThread? = null
    /**
     * Written and read on the preview handler thread, it limits preview updates to one per
     * PREVIEW_MS.
     */
    @Volatile private var lastPreviewMs = 0L
    /**
     * Loop flag for the audio thread. stopCapture clears it and then waits for the thread.
     */
    @Volatile private var audioRunning = false
    private var audioThread: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Сначала foreground (с API 29 — тип mediaProjection, без него проекцию не выдадут).
        val started = runCatching {
            if (Build.VERSION.SDK_INT >= 29) startForeground(
                NOTIF_ID, notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            )
            else startForeground(NOTIF_ID, notification())
        }
        // On failure the service is still promoted briefly and then stopped, because a service
        // started with startForegroundService must call startForeground.
        if (started.isFailure) {
            Log.w("gs-screen", "startForeground(mediaProjection) не прошёл — без сервиса")
            startForegroundAndStop(NOTIF_ID) { notification() }
            return START_NOT_STICKY
        }
        // A missing intent or extra gives code 0, and the null data check below then ends the
        // service.
        val code = intent?.getIntExtra(EXTRA_CODE, 0) ?: 0
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        // Без согласия пользователя (например, перезапуск системой) захватывать нечего.
        if (data == null) { stopSelf(); return START_NOT_STICKY }
        // Повторный старт с новым согласием — старый захват гасим целиком.
        stopCapture()
        val mpm = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Any exception from getMediaProjection is treated like a null result.
        val mp = runCatching { mpm.getMediaProjection(code, data) }.getOrNull()
        if (mp == null) {
            Log.w("gs-screen", "проекция не выдана")
            stopSelf()
            return START_NOT_STICKY
        }
        projection = mp
        // Проекцию остановила система (или пользователь из шторки) — эфир экрана заканчивается.
        mp.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                // The identity check ignores the callback of a projection that a later start or
                // stopCapture has already replaced.
                if (projection !== mp) return
                Log.i("gs-screen", "проекция остановлена системой")
                // The callback MainActivity installs stops both capture services and hides the
                // overlay, and stopSelf follows anyway.
                Broadcast.onStop()
                stopSelf()
            }
        }, Handler(Looper.getMainLooper()))
        // A failed startVideo can leave the encoder assigned to enc, so stopCapture runs before
        // the service stops.
        if (!startVideo(mp)) {
            stopCapture()
            stopSelf()
            return START_NOT_STICKY
        }
        // Audio is optional: if startAudio gives up, the screen still broadcasts without sound.
        if (Broadcast.shareAppAudio && Build.VERSION.SDK_INT >= 29) startAudio(mp)
        Broadcast.mode.value = BroadcastMode.SCREEN
        // The old collector is cancelled, so a repeated start leaves exactly one collector
        // updating the notification.
        pauseJob?.cancel()
        pauseJob = pauseScope.launch {
            Broadcast.paused.collect { paused ->
                runCatching {
                    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, notification())
                }
                // После паузы первым уходит ключевой кадр, чтобы зрители сразу декодировали.
                if (!paused) runCatching { enc?.requestKeyframe() }
            }
        }
        // Системой не перезапускается: согласие на захват одноразовое.
        return START_NOT_STICKY
    }

    /** Энкодер и дисплей на его входе; затем — превью. false, если энкодер не завёлся. */
    private fun startVideo(mp: MediaProjection): Boolean {
        BroadcastQuality.load(this)
        val (dim, fps) = BroadcastQuality.screen()
        val m = DisplayMetrics()
        val dm = getSystemService(DISPLAY_SERVICE) as DisplayManager
        @Suppress("DEPRECATION")
        dm.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(m)
        // Большая сторона кадра — ширина уровня качества (но не больше самого экрана),
        // пропорции экрана сохраняются; стороны кратны 16 ради аппаратных энкодеров.
        val sc = minOf(1.0, dim.toDouble() / maxOf(m.widthPixels, m.heightPixels))
        val w = ((m.widthPixels * sc).toInt() / 16 * 16).coerceAtLeast(16)
        val h = ((m.heightPixels * sc).toInt() / 16 * 16).coerceAtLeast(16)
        // HEVC — если ядро его просит (бит 0x02) и энкодер есть; иначе H.264.
        val mask = runCatching { CoreBridge.get().wantedVideoCodecs().toInt() and 0xFF }.getOrDefault(0)
        // Infix and binds tighter than !=, so this tests the 0x02 bit.
        val hevc = mask and 0x02 != 0 && ScreenHevcEncoder.hasHevc
        // Битрейт от числа пикселей в секунду, как у камеры: 0.06 бит/пиксель для HEVC, 0.09 для H.264.
        val bitrate = (w.toLong() * h * fps * (if (hevc) 0.06 else 0.09)).toInt().coerceIn(500_000, 20_000_000)
        val e = ScreenHevcEncoder(w, h, fps, bitrate, hevc,
            { id, key, nal ->
                // Пока эфир на паузе, кадры не отправляем.
                if (!Broadcast.paused.value) {
                    // Encoded units go to the core under KIND_SCREEN with the id narrowed to
                    // UByte. Any push exception is swallowed, so it never leaves the encoder
                    // callback.
                    runCatching { CoreBridge.get().pushVideoEncoded(KIND_SCREEN, id.toUByte(), key, 0u, nal) }
                }
            },
            { }
        )
        val surface = if (e.start()) e.inputSurface else null
        if (surface == null) {
            Log.w("gs-screen", "энкодер не завёлся")
            e.stop()
            return false
        }
        enc = e
        // AUTO_MIRROR makes this display mirror the default screen into the encoder's input
        // surface at the screen's density.
        virtualDisplay = runCatching {
            mp.createVirtualDisplay("gs-screen", w, h, m.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null)
        }.onFailure { Log.w("gs-screen", "виртуальный дисплей: ${it.message}") }.getOrNull()
        if (virtualDisplay == null) return false
        Log.i("gs-screen", "захват экрана: ${w}x${h}@$fps ${if (hevc) "HEVC" else "H264"} ${bitrate / 1000}кбит")
        // The preview starts last and cannot fail the broadcast: without a second display,
        // startPreview just returns.
        startPreview(mp, w, h, m.densityDpi)
        return true
    }

    /**
     * Маленький второй дисплей для [SelfPreview]: кадр раз в [PREVIEW_MS].
     * Где система не даёт второй дисплей с той же проекции, эфир идёт без превью.
     */
    private fun startPreview(mp: MediaProjection, w: Int, h: Int, dpi: Int) {
        // The larger side is scaled to PREVIEW_MAX, so 576x1280 gives sc 0.25 and a 144x320
        // preview. coerceAtLeast keeps very thin frames at least 1 pixel wide.
        val sc = PREVIEW_MAX.toDouble() / maxOf(w, h)
        val pw = (w * sc).toInt().coerceAtLeast(1)
        val ph = (h * sc).toInt().coerceAtLeast(1)
        val t = HandlerThread("gs-screen-preview").also { it.start() }
        // Two buffers let acquireLatestImage skip stale frames while one frame is being copied.
        val r = ImageReader.newInstance(pw, ph, PixelFormat.RGBA_8888, 2)
        r.setOnImageAvailableListener({ reader ->
            val img = runCatching { reader.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
            try {
                val now = System.currentTimeMillis()
                // Every frame is acquired and closed, but at most one per second is copied into a
                // bitmap.
                if (now - lastPreviewMs >= PREVIEW_MS) {
                    lastPreviewMs = now
                    val p = img.planes[0]
                    // Строка буфера может быть шире кадра: копируем целиком и обрезаем.
                    val rowPx = p.rowStride / p.pixelStride
                    val full = Bitmap.createBitmap(rowPx, img.height, Bitmap.Config.ARGB_8888)
                    full.copyPixelsFromBuffer(p.buffer)
                    SelfPreview.update(
                        if (rowPx == img.width) full else Bitmap.createBitmap(full, 0, 0, img.width, img.height)
                    )
                }
            } catch (e: Throwable) {
                Log.w("gs-screen", "превью: ${e.message}")
            } finally {
                // Closing in finally returns the buffer to the reader even after an exception.
                // With only two buffers, an unclosed image would stall the preview.
                img.close()
            }
        }, Handler(t.looper))
        val vd = runCatching {
            mp.createVirtualDisplay("gs-screen-preview", pw, ph, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, null)
        }.onFailure { Log.w("gs-screen", "превью недоступно: ${it.message}") }.getOrNull()
        // On failure the reader and thread are released here, because they are not yet stored in
        // the fields that stopCapture clears.
        if (vd == null) { r.close(); t.quitSafely(); return }
        previewDisplay = vd; previewReader = r; previewThread = t
    }

    /** Звук приложений (без своего — голос канала обратно не шлём): PCM 16 бит моно 48 кГц, кадрами по 20 мс. */
    private fun startAudio(mp: MediaProjection) {
        if (Build.VERSION.SDK_INT < 29) return
        // Захват звука воспроизведения требует RECORD_AUDIO.
        if (!VoiceService.hasMicPermission(this)) {
            Log.w("gs-screen", "нет RECORD_AUDIO — экран без звука")
            return
        }
        val rec = runCatching {
            // Media, game and unknown usages are captured. Excluding this app's own uid keeps the
            // channel voice it plays out of the stream.
            val cfg = AudioPlaybackCaptureConfiguration.Builder(mp)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .excludeUid(Process.myUid())
                .build()
            // The buffer is the larger of the platform minimum and four 20 ms frames (7680 bytes).
            val minBuf = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            )
            AudioRecord.Builder()
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .build()
                )
                .setBufferSizeInBytes(maxOf(minBuf, FRAME_BYTES * 4))
                .setAudioPlaybackCaptureConfig(cfg)
                .build()
        }.onFailure { Log.w("gs-screen", "захват звука: ${it.message}") }.getOrNull() ?: return
        // A recorder that fails to initialise is released at once, and the screen stays silent.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { rec.release() }
            return
        }
        audioRunning = true
        audioThread = Thread({ pumpAudio(rec) }, "gs-screen-audio").also { it.start() }
    }

    private fun pumpAudio(rec: AudioRecord) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val buf = ByteArray(FRAME_BYTES)
        try {
            rec.startRecording()
            // Each outer pass fills one whole 1920-byte frame. A zero-length read leaves the frame
            // short, so it is dropped and the next pass starts again at offset 0.
            outer@ while (audioRunning) {
                var off = 0
                while (off < FRAME_BYTES && audioRunning) {
                    val len = rec.read(buf, off, FRAME_BYTES - off)
                    // A negative read ends the loop entirely, and the finally block releases the
                    // recorder.
                    if (len < 0) break@outer // ошибка чтения
                    if (len == 0) break
                    off += len
                }
                // Ядру — только целые кадры, и не во время паузы эфира.
                if (off == FRAME_BYTES && !Broadcast.paused.value) CoreBridge.get().pushAppAudio(buf)
            }
        } catch (t: Throwable) {
            Log.w("gs-screen", "звук сорвался: ${t.message}")
        } finally {
            // The recorder is stopped and released on this thread, whatever ended the loop, so
            // stopCapture never touches it.
            runCatching { rec.stop() }
            runCatching { rec.release() }
        }
    }

    /** Гасит звук, дисплеи, энкодер и проекцию; повторный вызов безвреден. */
    private fun stopCapture() {
        // The flag is cleared first so the audio loop exits after its current read.
        audioRunning = false
        // Waits up to 500 ms. If the thread has not finished by then, teardown continues without
        // it.
        audioThread?.join(500); audioThread = null
        runCatching { virtualDisplay?.release() }; virtualDisplay = null
        runCatching { previewDisplay?.release() }; previewDisplay = null
        runCatching { previewReader?.close() }; previewReader = null
        runCatching { previewThread?.quitSafely() }; previewThread = null
        runCatching { enc?.stop() }; enc = null
        // Обнуляем до stop(): колбэк onStop старой проекции не должен гасить сервис.
        val mp = projection
        projection = null
        runCatching { mp?.stop() }
        // Clearing the preview keeps the last captured screen from lingering after the broadcast
        // ends.
        SelfPreview.clear()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        pauseScope.cancel()
        stopCapture()
        // Сбрасываем только свой режим: камера, включённая тем временем, остаётся.
        if (Broadcast.mode.value == BroadcastMode.SCREEN) Broadcast.mode.value = BroadcastMode.NONE
        super.onDestroy()
    }

    /**
     * Builds the ongoing notification. Its text depends on Broadcast.paused, so it is rebuilt on
     * each pause change. Creating a channel that already exists again leaves that channel in
     * place.
     */
    fun notification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Трансляция экрана", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Мой Эфир — трансляция экрана")
            .setContentText(if (Broadcast.paused.value) "Связь потеряна — эфир на паузе" else "Канал видит твой экран")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "brivoro_screen"
        const val NOTIF_ID = 2

        /** Вид потока для ядра: 0 — камера, 1 — экран. */
        private const val KIND_SCREEN: UByte = 1u
        private const val SAMPLE_RATE = 48000
        /**
         * 48,000 Hz × 0.02 s = 960 samples at 2 bytes each, which gives 1920 bytes.
         */
        private const val FRAME_BYTES = 960 * 2      // 20 мс, 16 бит моно
        private const val PREVIEW_MAX = 320
        private const val PREVIEW_MS = 1000L

        /** Старт по согласию MediaProjection ([resultCode] и [data] из результата запроса). */
        fun start(context: Context, resultCode: Int, data: Intent) {
            runCatching {
                // The service must call startForeground soon after this, which is the first thing
                // onStartCommand does. A failed start is only logged.
                context.startForegroundService(
                    Intent(context, ScreenCaptureService::class.java)
                        .putExtra(EXTRA_CODE, resultCode)
                        .putExtra(EXTRA_DATA, data)
                )
            }.onFailure { Log.w("gs-screen", "сервис экрана не стартовал: ${it.message}") }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, ScreenCaptureService::class.java)) }
        }

        private const val EXTRA_CODE = "code"
        private const val EXTRA_DATA = "data"
    }
}
