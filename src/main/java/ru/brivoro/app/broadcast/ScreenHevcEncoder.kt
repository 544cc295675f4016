package ru.brivoro.app.broadcast

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import ru.brivoro.app.core.CoreBridge

/**
 * Аппаратный энкодер видео: H.265 (HEVC) или H.264, в зависимости от [useHevc].
 *
 * При настройке пробуем сначала CBR (точное следование цели битрейта),
 * при неудаче конфигурации откатываемся к VBR. Кадры идут в [onFrame] с кодеком H.265/H.264.
 */
class ScreenHevcEncoder(
    private val width: Int,
    private val height: Int,
    private val fps: Int,
    private val bitrate: Int,
    /** true = HEVC (H.265), иначе H.264. */
    private val useHevc: Boolean,
    /** (codecId, isKey, annexB). codecId: 1=h264, 2=hevc. */
    private val onFrame: (codecId: Int, isKey: Boolean, annexB: ByteArray) -> Unit,
    /** Вызывается с каждым keyframe (с csd в начале) из потока дрейна. */
    private val onKeyframe: (annexB: ByteArray) -> Unit,
) {
    private val mime = if (useHevc) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
    private val codecId = if (useHevc) 2 else 1

    private var codec: MediaCodec? = null
    var inputSurface: Surface? = null
        private set
    private var drainThread: HandlerThread? = null
    @Volatile private var running = false
    @Volatile private var failed = false
    val hasFailed: Boolean get() = failed

    /** Замер задержки кодирования (PTS ввода → готовый выходной буфер). */
    private val latSumMs = AtomicLong(0)
    private val latCnt = AtomicInteger(0)

    /** Средняя задержка кодирования (мс) с прошлого вызова; -1 если не было кадров. */
    fun takeEncLatMs(): Long {
        val c = latCnt.getAndSet(0)
        val s = latSumMs.getAndSet(0)
        // Integer average over the window since the last call. For example, 250 ms over 12 frames
        // gives 20.
        return if (c > 0) s / c else -1L
    }

    /** Последний codec-config (csd), добавляется перед keyframe. */
    @Volatile private var csd: ByteArray? = null

    private fun makeFormat(cbr: Boolean) = MediaFormat.createVideoFormat(mime, width, height).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        // Android 10+: ограничить частоту кадров, подаваемых в кодер
        if (Build.VERSION.SDK_INT >= 29) {
            runCatching { setFloat("max-fps-to-encoder", fps.toFloat()) }
        }
        // Requests a sync frame about once per second.
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        setInteger(MediaFormat.KEY_BITRATE_MODE, if (cbr) MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
        else MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
        // Приоритет 0 — реальное время
        runCatching { setInteger(MediaFormat.KEY_PRIORITY, 0) }
        // OPERATING_RATE: целевой fps для производительности кодера
        runCatching { setInteger(MediaFormat.KEY_OPERATING_RATE, fps) }
        // Задержка кодера — не более одного кадра
        runCatching { setInteger(MediaFormat.KEY_LATENCY, 1) }
    }

    fun start(): Boolean {
        // Пытаемся сначала с CBR, при неудаче — с VBR.
        for (cbr in listOf(true, false)) {
            try {
                val c = MediaCodec.createEncoderByType(mime)
                try {
                    c.configure(makeFormat(cbr), null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE)
                } catch (e: Throwable) {
                    runCatching { c.release() }
                    // If CBR fails to configure, the loop retries with VBR. If VBR also fails, the
                    // error is rethrown to the outer catch, which calls stop(), and start()
                    // returns false.
                    if (cbr) continue else throw e
                }
                // Held from here, so the outer catch's stop() releases it if what follows throws.
                codec = c
                // The input surface can only be created after configure and before start.
                inputSurface = c.createInputSurface()
                c.start()
                running = true
                if (!cbr) Log.w("gs-hevc", "CBR не поддержан — VBR")
                drainThread = HandlerThread("gs-screen-hw-drain").also { it.start() }
                // The drain loop runs on its own thread, so onFrame and onKeyframe are called
                // there, not on the caller's thread.
                Handler(drainThread!!.looper).post { drainLoop() }
                CoreBridge.get()
                return true
            } catch (e: Throwable) {
                Log.w("gs-hevc", "энкодер не завёлся: ${e.message}")
                stop()
            }
        }
        return false
    }

    private fun drainLoop() {
        val c = codec ?: return
        val info = MediaCodec.BufferInfo()
        while (running) {
            try {
                // The 100 ms timeout limits how long the loop takes to notice that stop() has
                // cleared running.
                val idx = c.dequeueOutputBuffer(info, 100_000)
                when {
                    idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        runCatching {
                            val of: MediaFormat = c.outputFormat
                            val buf0 = of.getByteBuffer("csd-0")
                            if (buf0 != null) {
                                val b = ByteArray(buf0.remaining()); buf0.get(b); csd = b
                            }
                        }
                    }
                    idx >= 0 -> {
                        val buf = c.getOutputBuffer(idx)
                        if (buf != null && info.size > 0) {
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            var annexB = ByteArray(info.size); buf.get(annexB)
                            val isCsd = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                            val isKey = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                            if (isCsd) {
                                csd = annexB
                            } else {
                                val now = System.nanoTime() / 1000
                                // Converts microseconds to milliseconds: now at 5_020_000 µs with
                                // PTS 5_000_000 µs gives 20 ms. Values outside 0..5000 ms are not
                                // counted.
                                val latMs = (now - info.presentationTimeUs) / 1000
                                if (latMs in 0..5000) { latSumMs.addAndGet(latMs); latCnt.incrementAndGet() }
                                val config = csd
                                // Each keyframe gets the latest codec config in front, so a
                                // receiver can start decoding from it. onKeyframe receives the
                                // same prefixed array.
                                if (isKey && config != null) annexB = config + annexB
                                onFrame(codecId, isKey, annexB)
                                if (isKey) onKeyframe(annexB)
                            }
                        }
                        // Every dequeued index is released, including empty and config buffers.
                        // Otherwise the codec runs out of output buffers.
                        c.releaseOutputBuffer(idx, false)
                    }
                    // INFO_TRY_AGAIN_LATER и другие отрицательные — просто следующий цикл
                }
            } catch (e: Throwable) {
                Log.w("gs-hevc", "драйн прерван: ${e.message}")
                // An exception raised while stop() is tearing down the codec does not count as a
                // failure.
                if (running) failed = true
                break
            }
        }
    }

    /** Обновить целевой битрейт на горячую. */
    fun setBitrate(bps: Int) {
        runCatching {
            codec?.setParameters(Bundle().apply {
                putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps)
            })
        }
    }

    /** Запросить keyframe: следующий кадр будет синхронным. */
    fun requestKeyframe() {
        runCatching { codec?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) }
    }

    fun stop() {
        // Cleared first so the drain loop exits, and errors it hits during teardown do not set
        // failed.
        running = false
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        runCatching { inputSurface?.release() }
        runCatching { drainThread?.quitSafely() }
        inputSurface = null; codec = null; drainThread = null
    }

    companion object {
        /**
         * Проверка наличия энкодера по mime (через MediaCodecList).
         */
        private fun hasEncoder(mime: String): Boolean = runCatching {
            val probe = MediaFormat.createVideoFormat(mime, 1280, 720)
            // Checks support only for a 1280x720 probe format, not for the configured size.
            MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(probe) != null
        }.getOrDefault(false)

        /** Энкодер HEVC (H.265) доступен. */
        val hasHevc: Boolean by lazy { hasEncoder(MediaFormat.MIMETYPE_VIDEO_HEVC) }

        /** Энкодер H.264 (AVC) доступен. */
        val hasH264: Boolean by lazy { hasEncoder(MediaFormat.MIMETYPE_VIDEO_AVC) }
    }
}
