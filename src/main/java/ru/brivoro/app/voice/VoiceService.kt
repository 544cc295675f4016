package ru.brivoro.app.voice

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager
import android.os.Process
import androidx.core.content.ContextCompat
import ru.brivoro.app.MainActivity
import ru.brivoro.app.R
import ru.brivoro.app.startForegroundAndStop
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Tv
import uniffi.gsmobile.Core

/**
 * Голос: запись с микрофона и воспроизведение одним foreground-сервисом.
 * Сервис стартует только при выданном RECORD_AUDIO: его могли отозвать в
 * настройках, и тогда сервис не поднимает аудио-цепочки вовсе.
 */
class VoiceService : Service() {
    @Volatile private var running = false
    private var recordThread: Thread? = null
    private var playThread: Thread? = null
    private var aec: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    // Какие цепочки сейчас держат AudioManager в режиме связи (запись / воспроизведение).
    // Режим включает первая включившаяся цепочка, а сбрасывает в MODE_NORMAL —
    // последняя выключившаяся.
    private var audioHolders = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start while running starts no second pair of audio threads.
        if (running) return START_STICKY
        // Микрофонный foreground-тип требует RECORD_AUDIO сразу на старте. Разрешение
        // могли отозвать — тогда поднимаем foreground и сразу останавливаемся,
        // аудио-цепочки не запускаем.
        if (!hasMicPermission(this)) {
            startForegroundAndStop(NOTIF_ID) { buildNotification() }
            return START_NOT_STICKY
        }
        running = true
        // Тип microphone передаём только на Android 10+. Если startForeground бросил,
        // процесс не рушим и аудио-цепочки не поднимаем.
        val started = runCatching {
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                startForeground(NOTIF_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                startForeground(NOTIF_ID, buildNotification())
            }
        }.isSuccess
        if (!started) {
            android.util.Log.w("gs-voice", "startForeground не прошёл — сервис не поднялся")
            running = false
            // Закрываем startForegroundService поднятием foreground и останавливаемся.
            startForegroundAndStop(NOTIF_ID) { buildNotification() }
            return START_NOT_STICKY
        }
        // alive becomes true only after startForeground succeeded, so refreshStatus posts nothing
        // before that.
        alive = true
        recordThread = Thread(::recordLoop, "gs-record").also { it.start() }
        playThread = Thread(::playLoop, "gs-play").also { it.start() }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        alive = false
        // Дожидаемся аудиопотоков, затем снимаем режим связи. Lock'и держит и снимает SessionWatcher.
        recordThread?.join(500)
        playThread?.join(500)
        holdAudioMode(HOLD_MIC or HOLD_PLAY, false)
        (getSystemService(AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_NORMAL
        super.onDestroy()
    }

    /**
     * Держит AudioManager в MODE_IN_COMMUNICATION, пока идёт хотя бы одна голосовая
     * цепочка ([bits] = [HOLD_MIC] и/или [HOLD_PLAY]). На TV вместо режима связи
     * остаётся MODE_NORMAL.
     */
    @Synchronized
    private fun holdAudioMode(bits: Int, on: Boolean) {
        val wasHeld = audioHolders != 0
        // Sets or clears only the given bits. For example, holders 0b11 with HOLD_MIC cleared
        // gives 0b10, which is still non-zero, so the mode stays as it is.
        audioHolders = if (on) audioHolders or bits else audioHolders and bits.inv()
        val isHeld = audioHolders != 0
        // AudioManager is touched only when the set goes from empty to non-empty or back, so
        // repeated calls with the same bit do nothing.
        if (wasHeld == isHeld) return
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        if (isHeld) {
            am.mode = if (Tv.isTv(this)) AudioManager.MODE_NORMAL else AudioManager.MODE_IN_COMMUNICATION
            // Громкая связь — по сохранённому выбору пользователя (по умолчанию включена).
            am.isSpeakerphoneOn = getSharedPreferences("gs", MODE_PRIVATE).getBoolean("speaker", true)
        } else {
            am.mode = AudioManager.MODE_NORMAL
        }
    }

    // -- микрофон: супервизор -----------------------------------------------
    // Поток живёт, пока работает сервис, и переоткрывает AudioRecord после сбоев.
    private fun recordLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        while (running) {
            val record = openRecord()
            // There is no permission or the record failed to initialise, so it retries every 2 s
            // until the service stops.
            if (record == null) { sleepWhileRunning(2000); continue }
            runCatching { pumpMic(record) }.onFailure {
                android.util.Log.w("gs-voice", "запись сорвалась: ${it.message}")
            }
            // The pause before reopening keeps a device that keeps failing from spinning this
            // thread.
            if (running) sleepWhileRunning(500)
        }
    }

    /** Сон на [ms] (шаг 100 мс), прерываемый остановкой сервиса. */
    private fun sleepWhileRunning(ms: Int) {
        var left = ms
        // Stop is noticed within about 100 ms. A ms value that is not a multiple of 100 rounds up,
        // so 150 gives two sleeps, 200 ms.
        while (running && left > 0) { Thread.sleep(100); left -= 100 }
    }

    private fun openRecord(): AudioRecord? {
        if (!hasMicPermission(this)) return null
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, FRAME_BYTES * 4),
            )
        }.getOrNull() ?: return null
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { record.release() }
            return null
        }
        return record
    }

    /**
     * Крутит запись, пока работает сервис; когда ядру микрофон не нужен, останавливает
     * запись и отпускает режим связи.
     */
    private fun pumpMic(record: AudioRecord) {
        if (AcousticEchoCanceler.isAvailable()) {
            // create can return null. Then aec stays null, and the release below skips it.
            aec = AcousticEchoCanceler.create(record.audioSessionId)?.apply { setEnabled(true) }
        }
        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(record.audioSessionId)?.apply { setEnabled(true) }
        }
        val buf = ByteArray(FRAME_BYTES)
        val core = CoreBridge.get()
        var held = false // идёт ли запись (AudioRecord + режим связи)
        var err: Throwable? = null
        outer@ while (running) {
            try {
                // This is polled every iteration. While the mic is not needed, each pass sleeps
                // 100 ms.
                val want = core.wantsCapture()
                if (want && !held) {
                    holdAudioMode(HOLD_MIC, true)
                    val started = runCatching { record.startRecording() }.isSuccess
                    // HOLD_MIC is already taken here but held is still false. The cleanup after
                    // the loop releases it, and recordLoop opens a new AudioRecord.
                    if (!started || record.recordingState != AudioRecord.RECORDSTATE_RECORDING) break
                    held = true
                } else if (!want && held) {
                    // The record is only stopped, not released, so the same AudioRecord starts
                    // again when capture is wanted.
                    runCatching { record.stop() }
                    held = false
                    holdAudioMode(HOLD_MIC, false)
                }
                if (!held) { Thread.sleep(100); continue }
                var off = 0
                // Reads until one full 20 ms frame (1920 bytes) is collected. A zero-length read
                // ends the inner loop early, and that partial frame is dropped below.
                while (off < FRAME_BYTES && running) {
                    val len = record.read(buf, off, FRAME_BYTES - off)
                    // A negative value is an AudioRecord error code.
                    if (len < 0) break@outer // ошибка чтения — выходим, ниже всё освободится
                    if (len == 0) break
                    off += len
                }
                // Короткий кадр при остановке сервиса — подаём ядру только целый.
                if (off == FRAME_BYTES) core.pushCapture(buf)
            } catch (t: Throwable) {
                err = t
                break // ниже всё равно снимется режим
            }
        }
        // The effects are bound to this record's audio session, so they are dropped together with
        // it.
        runCatching { aec?.release(); noiseSuppressor?.release() }
        aec = null
        noiseSuppressor = null
        if (held) runCatching { record.stop() }
        runCatching { record.release() }
        holdAudioMode(HOLD_MIC, false)
        // Rethrown only after everything is released, so recordLoop can log the failure and retry.
        err?.let { throw it }
    }

    // -- воспроизведение: супервизор ----------------------------------------
    // Поток живёт, пока работает сервис, и переоткрывает AudioTrack после сбоев.
    private fun playLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        while (running) {
            val track = openTrack()
            if (track == null) { sleepWhileRunning(2000); continue }
            runCatching { pumpPlayback(track) }.onFailure {
                android.util.Log.w("gs-voice", "воспроизведение сорвалось: ${it.message}")
            }
            if (running) sleepWhileRunning(500)
        }
    }

    private fun openTrack(): AudioTrack? {
        val minBuf = AudioTrack.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // Не меньше шести кадров (120 мс).
        val trackBuf = maxOf(minBuf, 6 * FRAME_BYTES)
        val track = runCatching {
            // На TV — обычный медиапоток, на остальных устройствах — поток голосовой связи.
            val usage = if (Tv.isTv(this)) AudioAttributes.USAGE_MEDIA
                        else AudioAttributes.USAGE_VOICE_COMMUNICATION
            AudioTrack(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
                trackBuf,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE,
            )
        }.getOrNull() ?: return null
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            runCatching { track.release() }
            return null
        }
        return track
    }

    /**
     * Крутит воспроизведение, пока работает сервис. После [QUIET_FRAMES_OFF] кадров
     * тишины подряд (пока ядру не нужен микрофон) трек ставится на паузу и режим
     * связи отпускается; звук снова запускает трек.
     */
    private fun pumpPlayback(track: AudioTrack) {
        val core = CoreBridge.get()
        var playing = false
        var quiet = 0
        try {
            while (running) {
                val samples = core.readPlayback(FRAME_SAMPLES.toUInt())
                // Пока ядру нужен микрофон, тишина не считается.
                val silent = !core.wantsCapture() && samples.all { it == 0.toByte() }
                quiet = if (silent) quiet + 1 else 0
                // Playback continues until 100 silent frames in a row (2 s). After that, quiet
                // keeps growing and the track stays paused until a frame with sound resets it to
                // 0.
                if (quiet < QUIET_FRAMES_OFF) {
                    // Communication mode is taken before the first write and play(), so the stream
                    // starts with the intended routing.
                    if (!playing) holdAudioMode(HOLD_PLAY, true)
                    // In MODE_STREAM this write blocks while the buffer is full, which paces the
                    // loop at about one frame per 20 ms. A negative value is an error code: the
                    // track is dead, so it is released below and playLoop opens a new one.
                    if (track.write(samples, 0, samples.size) < 0) break
                    if (!playing) { track.play(); playing = true }
                } else {
                    if (playing) {
                        // flush drops queued audio, so a resumed track does not replay stale
                        // frames.
                        runCatching { track.pause(); track.flush() }
                        holdAudioMode(HOLD_PLAY, false)
                        playing = false
                    }
                    Thread.sleep(20) // тишина — не крутим цикл вхолостую
                }
            }
        } finally {
            // This runs on exceptions too. If the bit is already clear, the call does nothing.
            holdAudioMode(HOLD_PLAY, false)
            runCatching { track.stop() }
            runCatching { track.release() }
        }
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an existing ID does not duplicate it, so this can run for every
        // notification.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Голос «Мой Эфир»", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Мой Эфир")
            .setContentText(statusText)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(open)
            .setOngoing(true) // голос нельзя смахнуть из шторки
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_ID = "brivoro_voice"
        const val NOTIF_ID = 1
        private const val SAMPLE_RATE = 48000
        private const val FRAME_SAMPLES = 960       // 20 мс при 48 кГц
        /**
         * 16-bit mono means 2 bytes per sample: 960 × 2 = 1920 bytes.
         */
        private const val FRAME_BYTES = FRAME_SAMPLES * 2
        // Кадров тишины подряд до паузы трека: 100 × 20 мс = 2 с.
        private const val QUIET_FRAMES_OFF = 100

        // Биты цепочек, держащих AudioManager в режиме связи: запись и воспроизведение.
        private const val HOLD_MIC = 0x1
        private const val HOLD_PLAY = 0x2

        // Жив ли голосовой сервис (foreground поднят, аудиопотоки запущены).
        @Volatile var alive: Boolean = false
            private set

        // Текст для шторки; уведомление обновляется только при смене текста.
        @Volatile var statusText: String = "Только чат"
        /**
         * These locks live in the companion object, so they are shared by every service instance
         * and by callers of the static helpers.
         */
        private var cpuLock: PowerManager.WakeLock? = null
        private var mediaWifiLock: WifiManager.WifiLock? = null

        /** Выдано ли RECORD_AUDIO. Без него сервис не поднимается. */
        fun hasMicPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED

        /**
         * Поднять foreground-сервис аудио. Возвращает false, если старта не вышло
         * (нет RECORD_AUDIO, либо startForegroundService бросил).
         */
        fun start(context: Context): Boolean {
            if (!hasMicPermission(context)) return false
            // Any exception from startForegroundService becomes false instead of propagating.
            return runCatching {
                context.startForegroundService(Intent(context, VoiceService::class.java))
            }.isSuccess
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, VoiceService::class.java))
        }

        /**
         * Переписать пояснение в шторке (no-op, если текст тот же; уведомление
         * обновляется, только пока сервис жив).
         */
        fun refreshStatus(context: Context, text: String) {
            // statusText is stored even while the service is not alive, so buildNotification uses
            // it on the next start.
            if (statusText == text) return
            statusText = text
            if (!alive) return
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The same request code and intent as in buildNotification, so the same PendingIntent
            // is produced.
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
            // The same NOTIF_ID replaces the foreground notification instead of adding a second
            // one.
            nm.notify(
                NOTIF_ID,
                Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle("Мой Эфир")
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(open)
                    .setOngoing(true)
                    .build(),
            )
        }

        /** Переключатель динамик/наушники для UI. Выбор сохраняется в "speaker": его берёт holdAudioMode. */
        fun setSpeaker(context: Context, on: Boolean) {
            context.getSharedPreferences("gs", Context.MODE_PRIVATE).edit().putBoolean("speaker", on).apply()
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isSpeakerphoneOn = on
        }

        /**
         * Низколатентный Wi-Fi lock: WIFI_MODE_FULL_LOW_LATENCY на 29+, на старых —
         * WIFI_MODE_FULL_HIGH_PERF. Идемпотентно и без исключений.
         */
        fun setLowLatency(context: Context, on: Boolean) {
            runCatching {
                if (on) {
                    // runCatching is inline, so this return leaves setLowLatency. A lock that is
                    // already held is not taken twice.
                    if (mediaWifiLock?.isHeld == true) return
                    val wm = context.applicationContext
                        .getSystemService(Context.WIFI_SERVICE) as WifiManager
                    val mode = if (android.os.Build.VERSION.SDK_INT >= 29)
                        WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
                    mediaWifiLock = wm.createWifiLock(mode, "brivoro:media")
                        .also { it.acquire() }
                } else {
                    // Released only if held, then forgotten, so a later call with on creates a
                    // fresh lock.
                    mediaWifiLock?.takeIf { it.isHeld }?.release()
                    mediaWifiLock = null
                }
            }
        }

        /**
         * Wake-lock на время голоса. `PARTIAL_WAKE_LOCK` лишь не даёт процессору
         * уснуть. Идемпотентно и без исключений.
         */
        fun setKeepAwake(context: Context, on: Boolean) {
            runCatching {
                if (on) {
                    if (cpuLock?.isHeld == true) return
                    // applicationContext — чтобы не вытекал контекст активити.
                    val pm = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                    cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "brivoro:voice")
                        .apply {
                            // Один release снимает lock целиком, сколько бы раз его ни брали.
                            setReferenceCounted(false)
                            // Таймаут — страховка: lock снимется сам, даже если release потерялся.
                            acquire(12 * 60 * 60 * 1000L) // 12 ч
                        }
                } else {
                    // Released only if held. Calling this with off again is harmless.
                    cpuLock?.takeIf { it.isHeld }?.release()
                    cpuLock = null
                }
            }
        }
    }
}
