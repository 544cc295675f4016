/*
 * Runs a Camera2 capture that feeds the input surface of a hardware H.264 or HEVC encoder, and
 * hands each encoded unit, tagged with the current frame rotation, to the core through CoreBridge.
 * start bumps a generation counter and posts the build onto a dedicated handler thread. There
 * openPipeline checks the generation under pipelineLock, closes the old pipeline, then starts the
 * encoder, opens the camera and configures the session, in that order. A separate monitor thread
 * calls reconcile once a second to apply pause, adapt bitrate and fps to viewer loss, damp encoder
 * overflow, and request a rebuild when the camera, frame size or codec no longer match. State is
 * touched from the caller, the handler thread, the monitor and encoder callbacks, so flags read
 * across threads are volatile, and queued work carries a generation so stale work does nothing.
 */
package ru.brivoro.app.broadcast

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.CamcorderProfile
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import ru.brivoro.app.core.CoreBridge

/**
 * Захват камеры (Camera2) → аппаратный энкодер H.264/HEVC → кадры в ядро.
 * Превью идёт в ту же сессию через SurfaceTexture, если сессия с ним собирается;
 * иначе сессия пересобирается без превью.
 */
object CameraCapture {
    /**
     * Single thread on which pipeline builds, session setup and camera callbacks run; start
     * creates it lazily and stop detaches it.
     */
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    /**
     * Guards monitorAlive so that concurrent start calls launch at most one reconcile thread.
     */
    private val monitorLock = Any()
    @Volatile private var monitorAlive = false
    private val pipelineLock = Any()
    /**
     * Generation counter: start and stop increment it under pipelineLock, and every posted build
     * or close carries the value it saw, so work queued for an older generation is dropped.
     */
    @Volatile internal var pipelineGen = 0
    /**
     * Set only in onOpened for the current generation; cleared on disconnect, error or
     * closePipeline, and reconcile counts a null device as a failure.
     */
    @Volatile internal var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reqBuilder: CaptureRequest.Builder? = null
    /**
     * Encoder owned by the current pipeline; closePipeline stops it and clears the reference.
     */
    private var enc: ScreenHevcEncoder? = null
    /**
     * Size the running encoder was built with; reconcile compares pickSize against it to decide
     * whether a rebuild is needed.
     */
    private var encW = 0
    private var encH = 0
    // Поворот кадра четвертями (0..3): уходит в ядро вместе с кадрами и в превью.
    @Volatile private var rotQ = 0
    /**
     * Default used until buildPipeline reads SENSOR_ORIENTATION from the chosen camera.
     */
    private var sensorOrientation = 90
    /**
     * Device tilt snapped to 0, 90, 180 or 270 by the orientation listener.
     */
    @Volatile internal var deviceDeg = 0
        private set
    /**
     * Cleared by stop, or by reconcile when it gives up; camera and session callbacks check it and
     * close what they receive once it is false.
     */
    @Volatile internal var running = false
        private set
    @Volatile var front = false
        private set

    /**
     * Surface for the local preview; it is added to the session as a second target only when it is
     * still valid.
     */
    @Volatile internal var previewSurface: Surface? = null
    private var previewReader: ImageReader? = null

    // ── Превью через SurfaceTexture ──
    @Volatile private var previewST: SurfaceTexture? = null
    /**
     * Set once the smallest preview size has been tried after a failed session; while set,
     * createSession keeps that size instead of choosing one by aspect ratio.
     */
    private var previewTinyTried = false
    /**
     * Only ever set to true here, so the preview-failure diagnostic line is added at most once.
     */
    @Volatile private var previewFailReported = false
    /**
     * Preview output sizes of the current camera, refreshed on each build; empty when the map is
     * missing.
     */
    private var previewSizes: Array<Size> = arrayOf()

    /**
     * Chosen preview buffer size; 0 until the first createSession, and previewInfo and previewGeom
     * fall back to the encoder size while it is 0.
     */
    @Volatile private var pvW = 0
    @Volatile private var pvH = 0

    /**
     * Until this time reconcile does no failure counting or adaptation; it is pushed forward when
     * opening the camera and after every error.
     */
    @Volatile internal var brokenUntilMs = 0L
    /**
     * Consecutive ticks with no usable encoder or device; reset by start and by a healthy tick.
     */
    @Volatile private var failStreak = 0
    /**
     * Mirrors Broadcast.paused: while true the encoder callback drops output and the repeating
     * request is stopped.
     */
    @Volatile private var capturePaused = false
    @Volatile private var lastPreviewMs = 0L
    /**
     * Start of the current 3-second statistics window and the number of pipelines built within it.
     */
    private var statLastMs = 0L
    private var statRebuilds = 0
    /**
     * Counted on the encoder callback and swapped back to zero by reconcile at the end of each
     * window.
     */
    private val encFrames = AtomicInteger(0)
    private val encBytes = AtomicLong(0)
    /**
     * Time of the last statistics line added to GsDiag, which limits those lines to one per
     * minute.
     */
    private var diagLastMs = 0L

    /**
     * Bitrate the encoder was created with; tier scales and overflowFactor multiply this value,
     * never the current bitrate.
     */
    @Volatile private var baseBitrate = 0

    /**
     * Used only for the diagnostic line on preview failure and for the CamcorderProfile lookup.
     */
    private var hwLevel = -1
    private var camNumId = -1

    /**
     * How long output must stay above twice the budget before the size cap is lowered.
     */
    private const val OVERFLOW_HOLD_MS = 9000L

    /**
     * Size cap applied after persistent overflow; 0 means no cap. start resets it, pickSize
     * applies it.
     */
    @Volatile private var overflowCapDim = 0
    /**
     * Reference budget for overflow; fixed while a size cap is in force, so shrinking does not
     * also lower the threshold.
     */
    @Volatile private var overflowBudgetBps = 0

    /**
     * Start of the current run of windows above twice the budget; 0 when not overflowing.
     */
    private var overflowSince = 0L

    /**
     * Limits the overflow diagnostic line to one per minute.
     */
    @Volatile private var overflowDiagMs = 0L

    /** Множитель целевого битрейта, когда энкодер выдаёт больше заданного. */
    @Volatile private var overflowFactor = 1.0

    /**
     * Time of the last keyframe requested on viewer demand, used to space requests at least 1.5 s
     * apart.
     */
    @Volatile private var lastIdrKickMs = 0L

    /**
     * Rebuilds allowed in a row before the broadcast is stopped.
     */
    private const val MAX_REBUILDS = 12

    @Volatile private var curTier = 0       // ступень по потерям: 0 чисто · 1 средне · 2 плохо
    /**
     * Frame rate the encoder was built with; used as the tier-0 fps target and in the overflow
     * check.
     */
    private var encFps = 0
    private var encCodec = 0   // кодек текущего конвейера: 1 H.264 · 2 HEVC · 0 нет
    @Volatile private var heldCodec = 0     // последний запущенный кодек; держится, пока ядро не задало кодеки
    /**
     * Replaced on every start; the old listener is disabled first so only one updates deviceDeg.
     */
    private var orientationListener: OrientationEventListener? = null

    /** Запуск, либо смена камеры. Возвращает сразу, сборка — на handler. */
    fun start(context: Context, useFront: Boolean = front) {
        // Only the application context is passed on to the listener, the build and the monitor.
        val app = context.applicationContext
        front = useFront
        Broadcast.cameraFront.value = useFront
        // Must be true before the build is posted, because openPipeline ignores work while not
        // running.
        running = true
        failStreak = 0
        // Состояние перелива от прошлой сессии не переносим.
        overflowCapDim = 0
        overflowBudgetBps = 0
        overflowSince = 0L
        statLastMs = System.currentTimeMillis()
        statRebuilds = 0
        encFrames.set(0); encBytes.set(0)
        // Takes the current pause state, so a broadcast started while paused sends nothing.
        capturePaused = Broadcast.paused.value
        // The monitor counts no failure while the first pipeline and its camera open are pending.
        brokenUntilMs = maxOf(brokenUntilMs, System.currentTimeMillis() + 5000)
        // Raising the generation under the lock invalidates any build still queued for the
        // previous camera; the new value goes with the post.
        val myGen = synchronized(pipelineLock) { ++pipelineGen }
        // The thread is kept across camera switches and recreated only after stop has detached it.
        if (thread == null) {
            thread = HandlerThread("gs-cam2").apply { start() }
            handler = Handler(thread!!.looper)
        }
        orientationListener?.disable()
        orientationListener = object : OrientationEventListener(app) {
            override fun onOrientationChanged(deg: Int) {
                if (deg == OrientationEventListener.ORIENTATION_UNKNOWN) return
                // Rounds to the nearest quarter: 44° gives 89/90 = 0 → 0; 46° gives 91/90 = 1 →
                // 90; 350° gives 395/90 = 4 → 360 % 360 = 0.
                deviceDeg = ((deg + 45) / 90 * 90) % 360
                updateRotQ()
            }
        }.also { if (it.canDetectOrientation()) it.enable() }

        // The build happens on the camera thread, so start returns at once.
        handler?.post { openPipeline(app, myGen) }
        // No-op while a monitor is already running.
        startMonitor(app)
    }

    private fun startMonitor(appCtx: Context) {
        // Check-and-set under the lock so only one caller starts the thread.
        synchronized(monitorLock) {
            if (monitorAlive) return
            monitorAlive = true
        }
        kotlin.concurrent.thread(name = "gs-cam2-reconcile") {
            try {
                while (running) {
                    // runCatching keeps one failing tick from ending the loop; an exception from
                    // sleep does end it and reaches the finally block.
                    runCatching { reconcile(appCtx) }
                    // Раз в секунду — сверка состояния захвата.
                    Thread.sleep(1_000)
                }
            } finally {
                // Если монитор вышел, а захват ещё идёт, — поднимаем его заново.
                synchronized(monitorLock) { monitorAlive = false }
                // If the loop ended by an exception while capture is still wanted, a new monitor
                // thread takes over.
                if (running) startMonitor(appCtx)
            }
        }
    }

    /**
     * Reuses start with the opposite facing, which bumps the generation and rebuilds; ignored
     * while stopped.
     */
    fun switchCamera(context: Context) { if (running) start(context, !front) }

    /** Превью-surface для уже идущей сессии: при смене surface сессия пересобирается целиком. */
    fun setPreviewSurface(s: Surface?, st: SurfaceTexture? = null) {
        previewSurface = s
        previewST = st
        val dev = device
        // Before a pipeline exists the surface is only stored; the first createSession picks it
        // up.
        if (!running || dev == null || enc?.inputSurface == null) return
        // Sessions cannot gain or lose a target, so the old one is closed and a new one built on
        // the same device and encoder; a null surface yields an encoder-only session.
        handler?.post {
            runCatching { session?.close() }
            session = null
            createSession(dev, withPreview = s != null)
        }
    }

    fun stop() {
        running = false
        heldCodec = 0   // следующий старт без запроса кодеков от ядра — с H.264
        orientationListener?.disable(); orientationListener = null
        // Thread and handler are detached now, so a start right after stop builds on a fresh
        // thread while the old one drains.
        val t = thread; val h = handler
        thread = null; handler = null
        // The posted close runs only if no start raised the generation again, so stop then start
        // does not close the new pipeline.
        val stopGen = synchronized(pipelineLock) { ++pipelineGen }
        h?.post {
            synchronized(pipelineLock) {
                if (pipelineGen == stopGen) closePipeline()
            }
            // quitSafely comes after the close, so the close itself still runs on that thread.
            runCatching { t?.quitSafely() }
        }
        SelfPreview.clear()
    }

    /** (ширина, высота, поворот в градусах) превью; пока буфер превью не выбран — размер энкодера. */
    fun previewInfo(): Triple<Int, Int, Int> {
        // Width and height fall back together, so a half-chosen preview size is never mixed with
        // the encoder size.
        val w = if (pvW > 0 && pvH > 0) pvW else encW
        val h = if (pvW > 0 && pvH > 0) pvH else encH
        return Triple(w, h, rotQ * 90)
    }

    /** Наибольшая сторона профиля записи QUALITY_HIGH для этой камеры; 0 при ошибке. */
    private fun recordMaxDim(): Int = runCatching {
        // camNumId is negative when the camera id is not numeric; camera 0 is used then.
        val id = if (camNumId >= 0) camNumId else 0
        val prof = CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH)
        maxOf(prof.videoFrameWidth, prof.videoFrameHeight)
    }.getOrDefault(0)
    private fun hwLevelName(): String = when (hwLevel) {
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "LEGACY"
        else -> "?"
    }

    /** Размер буфера превью: не больше 640 по большей стороне, соотношение сторон как у
     * энкодера (±2%), из подходящих — наибольший. Иначе — ближайший по соотношению из ≤640,
     * а если и таких нет — размер энкодера. */
    private fun previewBufSize(w: Int, h: Int): Pair<Int, Int> {
        val capDim = 640
        val ratio = w.toDouble() / h
        val sz = previewSizes.filter { maxOf(it.width, it.height) <= capDim }
        // Example: encoder 1280x720 has ratio 1.778 and tolerance 0.036, so 640x360 matches,
        // 640x480 (1.333) does not, and the largest match wins.
        val match = sz.filter { abs(it.width.toDouble() / it.height - ratio) <= ratio * 0.02 }
        val best = match.maxByOrNull { it.width.toLong() * it.height }
            ?: sz.minByOrNull { abs(it.width.toDouble() / it.height - ratio) }
        return if (best != null) best.width to best.height else w to h
    }

    /**
     * Returns width, height, sensor orientation in degrees and 1 for the front camera; each side
     * falls back to the encoder size on its own.
     */
    fun previewGeom(): IntArray =
        intArrayOf(if (pvW > 0) pvW else encW, if (pvH > 0) pvH else encH,
            sensorOrientation, if (front) 1 else 0)

    /** Поворот кадра из ориентации сенсора и наклона устройства (фронталка — в обратную сторону). */
    internal fun updateRotQ() {
        // Back camera, sensor 90, device 270: (90 + 270) % 360 = 0, rotQ 0. Front camera, sensor
        // 270, device 90: (270 − 90 + 360) % 360 = 180, rotQ 2.
        val diff = if (front) (sensorOrientation - deviceDeg + 360) % 360
                   else (sensorOrientation + deviceDeg) % 360
        rotQ = (diff / 90) and 3
    }

    /**
     * Maps the quality level to the largest allowed side; every value other than 0 to 4, negatives
     * included, gives 3840.
     */
    private fun levelDim(): Int = when (BroadcastQuality.level) {
        0 -> 640; 1 -> 960; 2 -> 1280
        3 -> 1920; 4 -> 2560; else -> 3840   // 4K
    }

    /** Параметры зрителя от ядра: (потолок размера, потери %, третий параметр); 0 — нет данных. */
    private fun viewerParams(): Triple<Int, Int, Int> {
        // Reads entries 1, 2 and 3 of the core's list; when entry 3 is missing the third value
        // repeats entry 2, and any failure gives zeros.
        val l = runCatching { CoreBridge.get().wantedVideoParams() }.getOrNull()
        return Triple(l?.getOrNull(1)?.toInt() ?: 0, l?.getOrNull(2)?.toInt() ?: 0,
        l?.getOrNull(3)?.toInt() ?: l?.getOrNull(2)?.toInt() ?: 0)
    }

    /** Кодек: 1 — H.264, 2 — HEVC (если его просят и он есть).
     * Пока ядро не задало кодеки — держим последний запущенный. */
    private fun wantedCodecId(): Int {
        // Only the low 8 bits count. Mask 0x03 with HEVC available gives 2, mask 0x01 gives 1,
        // mask 0 keeps the held codec or falls back to 1.
        val mask = runCatching { CoreBridge.get().wantedVideoCodecs().toInt() and 0xFF }.getOrDefault(0)
        return when {
            mask == 0 -> heldCodec.takeIf { it != 0 } ?: 1
            mask and 0x02 != 0 && ScreenHevcEncoder.hasHevc -> 2
            else -> 1
        }
    }

    private fun pickSize(ch: CameraCharacteristics): Size? {
        val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return null
        val sizes = map.getOutputSizes(MediaCodec::class.java) ?: return null
        val dim = levelDim()
        // Example: level 1920 and viewer cap 100 give max(100, 240) = 240, so the cap is 240 even
        // with an overflow cap of 1280; with no viewer cap and overflow cap 1280 it is 1280.
        val (viewerCap, _, _) = viewerParams()
        // Потолок зрителя (не ниже 240) режет потолок уровня качества.
        val reqEff = if (viewerCap > 0) minOf(dim, maxOf(viewerCap, 240)) else dim
        // Потолок после перелива.
        val cap = minOf(reqEff, if (overflowCapDim > 0) overflowCapDim else dim)
        // When nothing fits under the cap, the smallest supported size is used, so a size is
        // returned whenever the camera lists any.
        val eligible = sizes.filter { maxOf(it.width, it.height) <= cap }
        // Наибольший по площади в пределах потолка; иначе — наименьший из всех.
        return eligible.maxByOrNull { it.width.toLong() * it.height }
            ?: sizes.minByOrNull { it.width.toLong() * it.height }
    }

    /** Диапазон fps: сперва фиксированный не выше want, затем любой с верхом не выше
     * max(want, 15), иначе — с наименьшим верхом. */
    private fun pickFpsRange(ch: CameraCharacteristics, want: Int): Range<Int>? {
        val ranges = ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES) ?: return null
        // With want 30 and ranges [15,30], [30,30], [24,24], the fixed [30,30] wins; with want 20
        // and only [15,30], [30,30], no rule before the last fits and [15,30] is chosen for its
        // smallest upper bound.
        return ranges.filter { it.lower == it.upper && it.upper <= want }
            .maxByOrNull { it.upper }
            ?: ranges.filter { it.upper <= maxOf(want, 15) }
                .maxWithOrNull(compareBy({ it.lower }, { it.upper }))
            ?: ranges.minByOrNull { it.upper }
    }

    /**
     * Takes the first id with the wanted facing, else the first id of any facing; null when the
     * list is empty or a query throws.
     */
    private fun cameraId(manager: CameraManager): String? = runCatching {
        val target = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        manager.cameraIdList.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == target
        } ?: manager.cameraIdList.firstOrNull()
    }.getOrNull()

    private fun openPipeline(appCtx: Context, gen: Int) {
        // The whole build runs under pipelineLock, so a queued stop or another build cannot
        // interleave with it.
        synchronized(pipelineLock) {
            if (running && gen == pipelineGen) buildPipeline(appCtx, gen)
        }
    }

    private fun buildPipeline(appCtx: Context, gen: Int) {
        // The old session, device and encoder are released before their fields are overwritten by
        // the new pipeline.
        closePipeline()
        runCatching {
            val manager = appCtx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // error() throws into the surrounding runCatching, which closes the partial pipeline
            // and sets a 5-second quiet period.
            val camId = cameraId(manager) ?: error("нет камеры")
            val ch = manager.getCameraCharacteristics(camId)
            sensorOrientation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            // Recomputed after reading the sensor orientation, so the first frames carry the right
            // rotation.
            updateRotQ()

            val size = pickSize(ch) ?: error("нет размеров MediaCodec")
            previewSizes = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(SurfaceTexture::class.java) ?: arrayOf()
            hwLevel = ch.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) ?: -1
            camNumId = camId.toIntOrNull() ?: -1
            val codec = wantedCodecId()
            val fps = BroadcastQuality.cameraFps()
            val fpsRange = pickFpsRange(ch, fps)
            // Битрейт от числа пикселей в секунду: 0.09 бит/пиксель для H.264, 0.06 для HEVC.
            val density = if (codec == 2) 0.06 else 0.09
            // Example: 1280x720 at 30 fps with H.264 gives 921600 × 30 × 0.09 = 2,488,320 bps, or
            // 1,658,880 with HEVC; 3840x2160 at 30 gives about 22.4 Mbit/s, clamped to 20,000,000.
            val bitrateBps = (size.width.toLong() * size.height * fps * density)
                .toInt().coerceIn(500_000, 20_000_000)
            val e = ScreenHevcEncoder(
                size.width, size.height, fps,
                bitrateBps, codec == 2,
                { id, key, nal ->
                    if (!capturePaused) {
                        // Counts feed the statistics window; each unit goes to the core on stream
                        // 0 with the rotation current at that moment.
                        encFrames.incrementAndGet()
                        encBytes.addAndGet(nal.size.toLong())
                        runCatching { CoreBridge.get().pushVideoEncoded(0u, id.toUByte(), key, rotQ.toUByte(), nal) }
                    }
                },
                { }
            )
            // A started encoder without an input surface is stopped before failing, so it is not
            // left running.
            if (!e.start() || e.inputSurface == null) { e.stop(); error("энкодер не завёлся") }
            enc = e; encW = size.width; encH = size.height; encCodec = codec
            heldCodec = codec   // энкодер запустился — этот кодек и держим
            encFps = fps; curRange = fpsRange; baseBitrate = bitrateBps; curTier = 0
            overflowFactor = 1.0; overflowSince = 0L
            // Counts builds in the current window; reconcile skips overflow handling for a window
            // that saw a rebuild.
            statRebuilds++
            // Бюджет перелива задаёт первый конвейер сессии; после ужатия по переливу не меняется.
            if (overflowCapDim == 0) overflowBudgetBps = bitrateBps

            // The open answers later, on handler: until then a missing device is no failure.
            brokenUntilMs = maxOf(brokenUntilMs, System.currentTimeMillis() + 5000)
            @Suppress("MissingPermission")
            manager.openCamera(camId, object : CameraDevice.StateCallback() {
                override fun onOpened(cam: CameraDevice) {
                    // A camera opened for an older generation or after stop is closed at once
                    // instead of being used.
                    if (!running || gen != pipelineGen) { runCatching { cam.close() }; return }
                    device = cam; createSession(cam, withPreview = previewSurface != null)
                }
                // Clearing device makes the next reconcile tick count a failure and rebuild with
                // backoff.
                override fun onDisconnected(cam: CameraDevice) { runCatching { cam.close() }; if (device === cam) device = null }
                override fun onError(cam: CameraDevice, error: Int) {
                    Log.w("gs-cam2","камера ошибка $error"); runCatching { cam.close() }
                    if (device === cam) device = null
                    // The 5-second quiet period keeps the monitor from rebuilding while the error
                    // is still settling.
                    brokenUntilMs = System.currentTimeMillis() + 5000
                }
            }, handler)
            Log.i("gs-cam2","конвейер: ${size.width}x${size.height}@$fps ${if (codec==2) "HEVC" else "H264"} ${bitrateBps/1_000_000}Мбит rotQ=$rotQ")
        }.onFailure { Log.w("gs-cam2","конвейер не собрался: ${it.message}"); closePipeline(); brokenUntilMs = System.currentTimeMillis()+5000 }
    }

    internal fun createSession(cam: CameraDevice, withPreview: Boolean) {
        // With no encoder surface there is nothing to capture into, so no session is built.
        val encSurface = enc?.inputSurface ?: return
        // Буфер превью подбираем под соотношение сторон энкодера, пока не пробовали наименьший.
        if (encW > 0 && encH > 0 && !previewTinyTried) {
            // The buffer size is set on the SurfaceTexture before the session is built, because
            // the session reads it.
            val (pw, ph) = previewBufSize(encW, encH)
            pvW = pw; pvH = ph
            runCatching { previewST?.setDefaultBufferSize(pw, ph) }
        }
        // An invalid preview surface is treated as no preview, so the session carries the encoder
        // only.
        val pv = if (withPreview) previewSurface?.takeIf { it.isValid } else null
        val targets = ArrayList<Surface>().apply { add(encSurface); pv?.let { add(it) } }
        runCatching {
            cam.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    // A session configured after stop is closed rather than stored.
                    if (!running) { runCatching { s.close() }; return }
                    session = s
                    runCatching {
                        val b = cam.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                            .apply {
                                addTarget(encSurface); pv?.let { addTarget(it) }
                                curRange?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
                            }
                        reqBuilder = b
                        // When paused, the builder is stored without starting repeating; reconcile
                        // starts it on resume and asks for a keyframe.
                        if (!capturePaused) s.setRepeatingRequest(b.build(), null, handler)
                    }.onFailure { Log.w("gs-cam2","repeating: ${it.message}"); brokenUntilMs = System.currentTimeMillis()+5000 }
                }
                override fun onConfigureFailed(s: CameraCaptureSession) {
                    // С превью не собралось: один раз пробуем наименьший буфер превью,
                    // затем собираем сессию без превью.
                    if (withPreview) {
                        Log.w("gs-cam2","сессия с PRIV-превью не собралась — без превью")
                        if (!previewFailReported) {
                            previewFailReported = true
                            GsDiag.lines.add("ТЕЛ-ПРЕВЬЮ: сессия не собралась — энкодер=${encW}x${encH}" +
                                " превью=${pvW}x${pvH} запись_макс=${recordMaxDim()}" +
                                " уровень=${hwLevelName()}")
                        }
                        // Fallback order: first the ratio-matched size, then once the smallest
                        // preview size, then no preview at all.
                        if (!previewTinyTried && previewSizes.isNotEmpty()) {
                            val tiny = previewSizes.minBy { it.width.toLong() * it.height }
                            if (pvW != tiny.width || pvH != tiny.height) {
                                previewTinyTried = true
                                pvW = tiny.width; pvH = tiny.height
                                runCatching { previewST?.setDefaultBufferSize(tiny.width, tiny.height) }
                                Log.w("gs-cam2","пробую превью ${tiny.width}x${tiny.height}")
                                createSession(cam, withPreview = true); return
                            }
                        }
                        // Reset so the next session with preview again chooses the ratio-matched
                        // size.
                        previewTinyTried = false
                        createSession(cam, withPreview = false)
                    } else {
                        // A failed encoder-only session only sets a 5-second quiet period.
                        Log.w("gs-cam2","сессия не собралась"); brokenUntilMs = System.currentTimeMillis()+5000
                    }
                }
            }, handler)
        }.onFailure { Log.w("gs-cam2","createCaptureSession: ${it.message}"); brokenUntilMs = System.currentTimeMillis()+5000 }
    }

    /** Текущий диапазон fps в запросе захвата. */
    private var curRange: Range<Int>? = null

    /** Раз в секунду: пауза эфира, подстройка под зрителя, статистика, пересборка конвейера. */
    private fun reconcile(appCtx: Context) {
        if (!running) return

        // Pause is applied before the quiet-period check, so it takes effect even during a
        // rebuild.
        val wantPause = Broadcast.paused.value
        if (wantPause != capturePaused) {
            capturePaused = wantPause
            Log.i("gs-cam2", if (wantPause) "эфир на паузе" else "эфир возобновлён")
            if (wantPause) {
                runCatching { session?.stopRepeating() }
            } else {
                val b = reqBuilder; val s = session
                if (b != null && s != null) {
                    runCatching { s.setRepeatingRequest(b.build(), null, handler) }
                    runCatching { enc?.requestKeyframe() }   // ключевой кадр после возобновления
                } else {
                    // On resume with no session or builder, a rebuild is queued for the current
                    // generation.
                    val gen = pipelineGen; handler?.post { openPipeline(appCtx, gen) }
                }
            }
        }
        if (capturePaused) return

        val now = System.currentTimeMillis()
        // During the quiet period neither failures nor adaptation are handled.
        if (now < brokenUntilMs) return
        // Нет энкодера, он сломался или нет камеры — пересборка с нарастающей паузой;
        // после MAX_REBUILDS неудач подряд трансляция гасится.
        val e = enc
        // A missing encoder, a failed encoder or a missing device counts as one failure per tick.
        if (e == null || e.hasFailed || device == null) {
            failStreak++
            if (failStreak > MAX_REBUILDS) {
                Log.w("gs-cam2", "камера не поднимается $failStreak раз — гасим трансляцию")
                GsDiag.lines.add("ТЕЛ-КАМЕРА-СДАЛАСЬ: конвейер не собрался $failStreak раз подряд")
                // Clearing running ends the monitor loop and makes pending callbacks discard their
                // results.
                brokenUntilMs = now + 60_000; running = false; heldCodec = 0
                handler?.post { synchronized(pipelineLock) { closePipeline() } }
                // Broadcast.onStop is posted to the main thread, not called from the monitor
                // thread.
                Handler(Looper.getMainLooper()).post { Broadcast.onStop() }
                return
            }
            // Backoff grows 3 s per failure: streak 1 waits 3 s, streak 4 waits 12 s, and from
            // streak 10 on the wait stays at 30 s.
            brokenUntilMs = now + (3_000L * failStreak).coerceAtMost(30_000)
            // The generation is read now, so the rebuild is dropped if start or stop happens
            // before it runs.
            val gen = pipelineGen; handler?.post { openPipeline(appCtx, gen) }
            return
        }
        failStreak = 0

        // A viewer request value from 3 to 89 triggers a keyframe, at most one per 1.5 s.
        val (_, loss, vc) = viewerParams()
        // Ключевой кадр по запросу зрителя (3..89), не чаще раза в 1,5 с.
        if (vc in 3..89 && now - lastIdrKickMs > 1_500) { lastIdrKickMs = now; e.requestKeyframe() }

        // Ступень по потерям зрителя; возврат к лучшей — с гистерезисом.
        var tier = when { loss > 15 -> 2; loss > 5 -> 1; else -> 0 }
        // Worsening is immediate, improving is stepwise: at tier 2 a loss of 10 keeps tier 2 and a
        // loss of 7 gives tier 1; from tier 1 only a loss under 2 returns to tier 0.
        if (tier < curTier) {
            tier = when {
                curTier == 2 && loss < 8 -> 1
                curTier == 1 && loss < 2 -> 0
                else -> curTier
            }
        }
        if (tier != curTier && baseBitrate > 0) {
            curTier = tier
            // Example: base 2,488,320 bps at tier 1 with factor 1.0 gives 1,368,576 bps; no tier
            // goes below 300 kbit/s.
            val br = (baseBitrate * doubleArrayOf(1.0, 0.55, 0.35)[tier] * overflowFactor).toInt()
                .coerceAtLeast(300_000)
            e.setBitrate(br)
            Log.i("gs-cam2", "битрейт → ${br / 1000}кбит (потери $loss%)")
        }

        val manager = appCtx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Characteristics are read again on each tick; if the query fails, the fps and size checks
        // are skipped.
        val ch = cameraId(manager)?.let { id -> runCatching { manager.getCameraCharacteristics(id) }.getOrNull() }

        // Частота кадров по ступени.
        val targetFps = when (curTier) {
            1 -> 24
            2 -> 20
            else -> if (encFps > 0) encFps else 30
        }
        // Picks a range with its upper bound from 15 to the target, preferring the higher upper
        // and then the higher lower: for target 24, [24,24] scores 2424 and beats [15,24] at 2415.
        // When none fits, the range stays and the check repeats on the next tick.
        if (curRange?.upper != targetFps) {
            val range = ch?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?.filter { it.upper in 15..targetFps }
                ?.maxByOrNull { it.upper * 100 + it.lower }
            if (range != null && range != curRange) {
                curRange = range
                reqBuilder?.let { b ->
                    b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
                    runCatching { session?.setRepeatingRequest(b.build(), null, handler) }
                }
                Log.i("gs-cam2", "fps-диапазон → $range (ступень $curTier, потери $loss%)")
            }
        }

        // A rebuild follows only when the codec differs or pickSize gives another size; a null
        // size never forces one.
        val size = ch?.let { pickSize(it) }
        val codec = wantedCodecId()
        if (codec == encCodec && (size == null || size.width == encW && size.height == encH)) {
            val dt = now - statLastMs
            // Statistics and overflow handling run once a window of at least 3 s has passed.
            if (dt >= 3_000) {
                val frames = encFrames.getAndSet(0)
                val kb = encBytes.getAndSet(0) / 1024
                val encLat = e.takeEncLatMs()
                val restartCount = statRebuilds
                statLastMs = now; statRebuilds = 0
                // Example: 90 frames and 600 KB in 3000 ms give 30 fps and 8 × 600 × 1000 / 3000 =
                // 1600 kbit/s.
                val fpsAct = (frames * 1000L / dt).toInt()
                val gotKbps = 8 * kb * 1000 / dt
                Log.i("gs-cam2", "[camera-tx-a] кадров=$frames (~${fpsAct} fps) ${kb}КБ окно=${dt}мс пересборок=$restartCount ${encW}x${encH}@$encFps c=$encCodec rotQ=$rotQ потери_зрит=$loss% enc_lat=${encLat}мс range=$curRange")
                // Сводка в диагностику — не чаще раза в минуту.
                if (now - diagLastMs >= 60_000) {
                    diagLastMs = now
                    GsDiag.lines.add("ТЕЛ-КАМЕРА-СТАТ: ${encW}x${encH}@$encFps c=$encCodec fps=$fpsAct ${gotKbps}кбит окно=${dt}мс пересборок=$restartCount потери_зрит=$loss% rotQ=$rotQ enc_lat=${encLat}мс range=$curRange")
                }
                // В окне были пересборки — статистика неполная.
                if (restartCount > 0) return
                val budget = baseBitrate / 1000L
                // Reports output above twice the base bitrate, or fps above 1.4 times the encoder
                // fps (42 for 30 fps), once a minute at most.
                if (baseBitrate > 0 && (gotKbps > budget * 2 || fpsAct > encFps * 14 / 10)
                    && now - overflowDiagMs >= 60_000) {
                    overflowDiagMs = now
                    GsDiag.lines.add("ТЕЛ-ЭНКОДЕР-ПЕРЕЛИВ: ${encW}x${encH} цель=${budget}кбит@$encFps " +
                        "факт=${gotKbps}кбит fps=$fpsAct окно=${dt}мс (CBR не держит)")
                }
                if (baseBitrate > 0 && frames > 0) {
                    // Энкодер выдаёт больше цели — снижаем цель; ниже цели — возвращаем.
                    val tierScale = doubleArrayOf(1.0, 0.55, 0.35)[curTier]
                    val target = (baseBitrate * tierScale * overflowFactor / 1000).toLong()
                    var newFactor = overflowFactor
                    // Example: target 1368 kbit/s, measured 2400 kbit/s, which is above 1.5 × 1368
                    // = 2052. The factor becomes 1368 / 2400 ≈ 0.57 (the target already holds the
                    // old factor). It never goes below 0.2 and recovers by ×1.15 per window up to 1.0.
                    if (target > 0L && gotKbps > 3 * target / 2) {
                        newFactor = (target.toDouble() / gotKbps).coerceAtLeast(0.2)
                    } else if (gotKbps < target && overflowFactor < 1.0) {
                        newFactor = (overflowFactor * 1.15).coerceAtMost(1.0)
                    }
                    // Changes of 0.03 or less are ignored, so small swings do not reset the
                    // encoder bitrate each window.
                    if (abs(newFactor - overflowFactor) > 0.03) {
                        overflowFactor = newFactor
                        val br = (baseBitrate * tierScale * newFactor).toInt().coerceAtLeast(300_000)
                        e.setBitrate(br)
                        Log.i("gs-cam2", "перелив-компенсация: цель → ${br / 1000}кбит (факт ${gotKbps}кбит, фактор ${"%.2f".format(newFactor)})")
                    }
                    // Вдвое выше бюджета дольше OVERFLOW_HOLD_MS — понижаем потолок размера.
                    val budgetKbps = overflowBudgetBps / 1000L
                    // Compared with the first pipeline's budget, not the current target, so
                    // lowering the target by overflowFactor cannot mask the overflow.
                    if (budgetKbps > 0L && gotKbps > 2 * budgetKbps) {
                        if (overflowSince == 0L) overflowSince = now
                        // overflowSince is cleared whether or not a step is taken, so each further
                        // step needs another full 9-second hold.
                        if (now - overflowSince >= OVERFLOW_HOLD_MS) {
                            val maxDim = maxOf(encW, encH)
                            val step = overflowStepDown(maxDim)
                            overflowSince = 0L
                            // When the step does not shrink the size, no cap is set; otherwise
                            // pickSize applies the cap on the next tick and the size mismatch
                            // triggers a rebuild.
                            if (step < maxDim) {
                                overflowCapDim = step
                                Log.w("gs-cam2", "перелив не лечится битрейтом: $maxDim → $step")
                                GsDiag.lines.add("ТЕЛ-ЭНКОДЕР-УЖАТ: $maxDim → $step — энкодер не слушается битрейта (факт ${gotKbps}кбит при бюджете ${budgetKbps}кбит, fps=$fpsAct)")
                            }
                        }
                    } else {
                        overflowSince = 0L
                    }
                }
            }
            return
        }
        Log.i("gs-cam2", "смена параметров: ${encW}x${encH} c=$encCodec → ${size?.width}x${size?.height} c=$codec")
        val gen = pipelineGen; handler?.post { openPipeline(appCtx, gen) }
    }

    private fun closePipeline() {
        // Repeating is stopped and the session closed before the device and encoder go away; each
        // step is wrapped on its own so one failure does not skip the rest, and clearing
        // reqBuilder makes a resume rebuild.
        runCatching { session?.stopRepeating() }
        runCatching { session?.close() }
        session = null; reqBuilder = null
        runCatching { device?.close() }; device = null
        runCatching { enc?.stop() }; enc = null; encCodec = 0
        runCatching { previewReader?.close() }; previewReader = null
    }

    private fun updatePreview(img: Image) {
        val w = img.width; val h = img.height
        // NV21 layout: the full Y plane, then interleaved V and U at half resolution, for example
        // 640x480 needs 460,800 bytes.
        val nv21 = ByteArray(w * h * 3 / 2)
        val yP = img.planes[0]; val yB = yP.buffer.duplicate(); var idx = 0
        // When rows have no padding the Y plane is copied in one go; otherwise row by row,
        // skipping rowStride padding.
        if (yP.rowStride == w) yB.get(nv21, 0, minOf(yB.remaining(), w*h)) else
            for (r in 0 until h) { yB.position(r*yP.rowStride); yB.get(nv21, idx, w); idx += w }
        val uP = img.planes[1]; val vP = img.planes[2]
        val vB = vP.buffer.duplicate()
        // With pixel stride 2 and unpadded rows, the V plane buffer is copied as the whole
        // interleaved chroma half.
        if (uP.pixelStride == 2 && uP.rowStride == w) {
            vB.position(0); vB.get(nv21, w*h, minOf(vB.remaining(), w*h/2))
        } else {
            val uB = uP.buffer.duplicate(); var p = w*h
            // Otherwise each chroma sample is read by its stride and written as a V then U pair.
            for (r in 0 until h/2) for (c in 0 until w/2) {
                val si = r*uP.rowStride + c*uP.pixelStride
                nv21[p++] = vB.get(si); nv21[p++] = uB.get(si)
            }
        }
        val os = ByteArrayOutputStream()
        // The frame is compressed to JPEG at quality 70 and decoded back into a Bitmap; a failed
        // decode skips the update.
        YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(Rect(0,0,w,h), 70, os)
        val bytes = os.toByteArray()
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        // The bitmap is rotated by the current frame rotation before SelfPreview gets it, and
        // passed as is at 0°.
        val deg = rotQ * 90
        if (deg == 0) { SelfPreview.update(bmp) } else {
            val m = Matrix().apply { postRotate(deg.toFloat()) }
            SelfPreview.update(Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true))
        }
    }
}
