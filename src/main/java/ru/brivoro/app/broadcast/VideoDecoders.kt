package ru.brivoro.app.broadcast

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.util.HashMap

/**
 * Клиентский видеодекод по проводу (codec_id 1 = h264, 2 = h265) на MediaCodec.
 *
 * Два режима вывода:
 * - Surface: кадр идёт прямо в Surface зрителя, пиксели не трогаем.
 * - Bitmap (фоллбек): декод без Surface + раз в ~80мс один кадр →
 *   NV21 → JPEG → Bitmap.
 */
object VideoDecoders {

    private const val AVC = "video/avc"
    // Маска аппаратных декодеров: 1 = AVC, 2 = HEVC.
    val decoderMask: Int by lazy { (if (hasHwDecoder(AVC)) 1 else 0) or (if (hasHwDecoder("video/hevc")) 2 else 0) }
    // Кодеки, признанные сломанными в рантайме (падают подряд или молчат) — исключаются из маски до конца процесса.
    @Volatile private var runtimeBrokenMask = 0

    fun codecMask(): Int = decoderMask and runtimeBrokenMask.inv()

    private fun hasHwDecoder(mime: String): Boolean = try {
        val infos = android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS).codecInfos
        // From API 29 the platform flag is used. Before that, codecs are told apart by known
        // software name prefixes.
        infos.any { i -> !i.isEncoder && i.supportedTypes.any { it.equals(mime, true) } &&
            (if (android.os.Build.VERSION.SDK_INT >= 29) i.isHardwareAccelerated else !i.name.startsWith("OMX.google.") && !i.name.startsWith("c2.android.")) }
    } catch (_: Throwable) { false }

    const val PLI_LOSS_FLOOR = 5
    const val KEY_STARVED_MS = 3000L
    const val KEY_STARVED_LOSS = 16

    // Время последнего выведенного кадра по юзеру.
    private val lastOutMs = java.util.concurrent.ConcurrentHashMap<Long, Long>()
    fun noteOutput(user: Long) { lastOutMs[user] = System.currentTimeMillis() }
    fun lastOutputMs(user: Long): Long = lastOutMs[user] ?: 0L

    // Surface'ы юзера с приоритетом: активен валидный с наибольшим prio.
    private class SurfaceSlot(val prio: Int, val surface: Surface)
    private val surfaceSlots = HashMap<Long, MutableList<SurfaceSlot>>()
    private val decs = java.util.concurrent.ConcurrentHashMap<Long, Dec>()
    private val statsMap = java.util.concurrent.ConcurrentHashMap<Long, Stats>()
    private val surfaceMode = java.util.concurrent.ConcurrentHashMap<Long, Boolean>()

    // PLI-очередь: юзеры, для которых декодеру нужен свежий I-кадр.
    val urgentIdr = java.util.concurrent.ConcurrentLinkedQueue<Long>()

    /**
     * surfaceSlots is a plain HashMap, and every path that touches it holds this object's lock.
     */
    @Synchronized
    fun attachSurface(user: Long, surface: Surface, prio: Int) {
        val list = surfaceSlots.getOrPut(user) { mutableListOf() }
        /**
         * Attaching the same Surface again replaces its prio instead of adding a duplicate.
         */
        list.removeAll { it.surface === surface || !it.surface.isValid }   // тот же или протухший
        list.add(SurfaceSlot(prio, surface))
    }

    @Synchronized
    fun detachSurface(user: Long, surface: Surface) {
        surfaceSlots[user]?.removeAll { it.surface === surface || !it.surface.isValid }
    }

    /**
     * Among valid slots the highest prio wins. On a tie, the earliest attached wins.
     */
    private fun activeSurface(user: Long): Surface? =
        surfaceSlots[user]?.asSequence()?.filter { it.surface.isValid }?.maxByOrNull { it.prio }?.surface

    /** Активен ли Surface-рендер для этого юзера — тогда вызывающий не рисует сам. */
    fun isSurfaceRendering(user: Long): Boolean = surfaceMode[user] == true

    /** Потеря кадров % (окно ~3с). */
    fun lossFor(user: Long): Int = statsMap[user]?.loss ?: 0

    /** Декодер давно ждёт I-кадр и не получает его. */
    fun keyStarvedFor(user: Long): Boolean = decs[user]?.keyStarved == true

    /**
     * Stats stay hidden until a frame size is known.
     */
    fun statsFor(user: Long): Stats? = statsMap[user]?.takeIf { it.width > 0 }

    private class Nv21(val data: ByteArray, val w: Int, val h: Int)

    private class Dec(val mime: String, val user: Long) {
        var codec: MediaCodec? = null
        var lastSeq: UInt? = null
        var needKey = true
        var fmtW = 0; var fmtH = 0
        var lastPliMs = 0L
        // Surface-рендер: null = Bitmap-фоллбек.
        var boundSurface: Surface? = null
        var surfaceBadUntil = 0L        // Surface отверг кодек → до этой метки декодируем в Bitmap
        var surfDiagSent = false        // диаг отказа Surface отправлен (один раз)
        var fed = 0; var decoded = 0    // fed — всего подано; decoded — за окно статов (3с)
        var windowStart = 0L
        var feedsSinceOut = 0
        var outStreak = 0; var healCount = 0; var diagSent = false    // серия выходов, число пересозданий, разовый диаг-отчёт
        var diagStatMs = 0L   // последняя периодическая статистика в GsDiag (раз в 60с)
        var decodeErrs = 0    // подряд упавших декодов — на третьем кодек исключается из маски
        var lost = 0
        var lastTouchMs = System.currentTimeMillis()
        var outNone = 0; var lastKeyMs = 0L    // проходов без выхода; время последнего I
        var feedNs = 0L   // суммарное время подачи кадров за окно статов
        var received = 0
        var needKeySinceMs = 0L   // с какого момента ждём I
        @Volatile var keyStarved = false   // I нет дольше 3с при ожидании
        @Volatile var stats = Stats(0, 0, 0, 0)
        // Последний кадр для Bitmap-режима; конвертация раз в ~80мс.
        var lastConvMs = 0L
        @Volatile var pendingConv: Nv21? = null
        @Volatile var latest: Bitmap? = null
        @Volatile var latestW = 0; @Volatile var latestH = 0
    }
    data class Stats(val width: Int, val height: Int, val fps: Int, val loss: Int)

    /** Декодировать кадр. Возвращает актуальный Bitmap (или null). */
    fun decode(user: Long, codecId: Int, key: Boolean, seq: UInt, data: ByteArray): Bitmap? {
        val b = decodeFrame(user, codecId, key, seq, data)
        // Отложенная конвертация NV21 → Bitmap последнего снятого кадра.
        val d = decs[user] ?: return b
        /**
         * The slow JPEG round trip runs here, outside the lock held by decodeFrame. A fresh bitmap
         * is returned only when the codec is not rendering to a Surface.
         */
        d.pendingConv?.let { nv -> d.pendingConv = null
            nv21ToBitmap(nv)?.let { bm -> d.latest = bm; d.latestW = nv.w; d.latestH = nv.h
                if (!isSurfaceRendering(user)) return bm } }
        return b
    }

    @Synchronized
    private fun decodeFrame(user: Long, codecId: Int, key: Boolean, seq: UInt, data: ByteArray): Bitmap? {
        val t0 = System.nanoTime()
        val mime = when (codecId) { 1 -> AVC; 2 -> "video/hevc"; else -> return null }
        // A change of codec replaces the whole Dec, and the counters and last bitmap go with it.
        val d = decs[user]?.takeIf { it.mime == mime } ?: run {
            decs[user]?.let { releaseDec(it) }
            Dec(mime, user).also { decs[user] = it }
        }
        d.lastTouchMs = System.currentTimeMillis()
        // Surface не используем, пока он помечен плохим. Смена Surface = пересоздать кодек и попросить I.
        val wantSurface = if (d.surfaceBadUntil > System.currentTimeMillis()) null else activeSurface(user)
        // The Surface is bound in configure, so a different wanted Surface (or none) needs a new
        // codec and a fresh I-frame.
        if (d.codec != null && d.boundSurface !== wantSurface) {
            releaseDec(d); d.needKey = true; urgentIdr.add(user)
        }
        // dd — пропущено кадров по seq (0..30). Первый кадр или разрыв больше 6 — ждём I.
        val hasPrev = d.lastSeq != null
        // UInt subtraction wraps, so a repeated or older seq gives a negative Int and clamps to 0,
        // meaning it counts as no loss and no jump. Example: lastSeq 10, seq 13 gives dd 2; seq 10
        // again gives -1, clamped to 0.
        val dd = if (hasPrev) ((seq - d.lastSeq!!).toInt() - 1).coerceIn(0, 30) else 0
        // A jump is either the first frame or a gap of more than 6. dd is capped at 30, so one gap
        // adds at most 30 to the loss count.
        val jump = !hasPrev || dd > 6
        d.lastSeq = seq
        d.lost += dd; d.received += 1
        // The first frame has dd 0, so it asks for an I-frame only through needKey, never through
        // a PLI.
        if (jump && dd > 0) {
            // PLI не чаще раза в секунду.
            val now = System.currentTimeMillis()
            if (now - d.lastPliMs >= 1000) { d.lastPliMs = now; urgentIdr.add(user) }
        }
        if (jump && !key) d.needKey = true
        val now = System.currentTimeMillis()
        if (key) { d.lastKeyMs = now; d.keyStarved = false }
        // Пока ждём I, не-I кадры в кодек не подаём.
        if (d.needKey && !key) {
            if (d.needKeySinceMs == 0L) d.needKeySinceMs = now
            // keyStarved needs both 3 s of waiting and 3 s since the last I-frame. It is cleared
            // only when a key frame arrives.
            if (now - d.needKeySinceMs >= KEY_STARVED_MS && (d.lastKeyMs == 0L || now - d.lastKeyMs >= KEY_STARVED_MS)) d.keyStarved = true
            // While waiting, the last bitmap keeps being shown and stats keep ticking.
            tickStats(d, user); return d.latest
        }
        d.needKey = false
        d.needKeySinceMs = 0L
        val codec = d.codec ?: createCodec(d, user) ?: return d.latest

        try {
            val inIdx = codec.dequeueInputBuffer(15_000)
            if (inIdx >= 0) {
                // If data is larger than the input buffer, put throws and the catch below treats
                // it as a decode failure.
                codec.getInputBuffer(inIdx)?.run { clear(); put(data) }
                // The timestamp assumes about 33 ms per frame: seq 100 gives 3,300,000 µs.
                codec.queueInputBuffer(inIdx, 0, data.size, seq.toLong() * 33_000, 0)
                d.fed++
            } else {
                // Нет входного буфера — кадр потерян, просим I.
                d.lost++; d.needKey = true; urgentIdr.add(user)
            }
            var drained = false
            // Смена размера вывода — кодек пересоздаём.
            var reset = false
            val info = MediaCodec.BufferInfo()
            while (true) {
                val out = codec.dequeueOutputBuffer(info, 10_000)
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    try {
                        val f = codec.outputFormat
                        val w = f.outW(); val h = f.outH()
                        // fmtW 0 means no format seen yet, so the first format is only recorded.
                        if (d.fmtW != 0 && (w != d.fmtW || h != d.fmtH)) reset = true
                        d.fmtW = w; d.fmtH = h; d.latestW = w; d.latestH = h
                    } catch (_: Throwable) {}
                    if (!reset) continue
                    break
                } else if (out >= 0) {
                    if (d.boundSurface != null) {
                        codec.releaseOutputBuffer(out, true)   // Surface: кадр на экран
                        d.decoded++
                        d.decodeErrs = 0
                        d.feedsSinceOut = 0
                        d.outStreak++; noteOutput(user)
                    } else {
                        d.decoded++
                        d.decodeErrs = 0
                        d.feedsSinceOut = 0
                        d.outStreak++; noteOutput(user)
                        val now = System.currentTimeMillis()
                        if (now - d.lastConvMs >= 80) {     // кадр снимаем не чаще раза в ~80мс
                            d.lastConvMs = now
                            val img = try { codec.getOutputImage(out) } catch (_: Throwable) { null }
                            // The Image is read and closed before releaseOutputBuffer below,
                            // because the buffer behind it is handed back to the codec on release.
                            if (img != null) { d.pendingConv = imageToNv21(img); try { img.close() } catch (_: Throwable) {} }
                        }
                        codec.releaseOutputBuffer(out, false)
                    }
                    drained = true
                } else { if (!drained) d.outNone++; break }
            }
            if (reset) { releaseDec(d); d.needKey = true; d.feedsSinceOut = 0; urgentIdr.add(user) }
        } catch (e: Throwable) {
            Log.w("gs-vdec", "декод $mime у #$user: ${e.message}")
            releaseDec(d); d.needKey = true
            // Третий сбой подряд — кодек исключается из маски.
            d.decodeErrs++
            if (d.decodeErrs >= 3) { d.decodeErrs = 0; val bit = if (mime == "video/hevc") 2 else 1
                if (runtimeBrokenMask and bit == 0) { runtimeBrokenMask = runtimeBrokenMask or bit
                    GsDiag.lines.add("ТЕЛ-КЛИНЧ: $mime падает подряд (fed=${d.fed} decoded=${d.decoded}) — кодек исключён из маски") } } }
        d.feedNs += System.nanoTime() - t0
        // Залипание декода: кадры подаём, а на выходе ничего и без ошибок.
        if (d.codec != null) {
            // Output resets this to 0 before this increment, so it reaches 60 only after 60 calls
            // in a row with no output, including calls where no input buffer was free.
            d.feedsSinceOut++
            // 60 подач без выхода — пересоздаём кодек и просим I.
            if (d.feedsSinceOut >= 60) {
                Log.w("gs-vdec", "декодер #$user молчит ${d.feedsSinceOut} кадров — пересоздаю")
                val hadSurface = d.boundSurface != null
                val silentFeeds = d.feedsSinceOut
                releaseDec(d); d.needKey = true; d.feedsSinceOut = 0; d.outStreak = 0
                d.healCount++; d.latest = null
                urgentIdr.add(user)
                // Со второго пересоздания — разовый диаг-отчёт.
                if (!d.diagSent && d.healCount >= 2) { d.diagSent = true; DiagReport.set(
                    "ВИДЕО-ДИАГ: #$user $mime ${d.latestW}x${d.latestH} fed=${d.fed} пустых=${d.outNone} лечений=${d.healCount} молчал=$silentFeeds surface=$hadSurface bitmapUntil=${d.surfaceBadUntil}") }
                // С третьего — кодек исключается из маски.
                if (d.healCount >= 3) { val bit = if (mime == "video/hevc") 2 else 1
                    if (runtimeBrokenMask and bit == 0) { runtimeBrokenMask = runtimeBrokenMask or bit
                        GsDiag.lines.add("ТЕЛ-КЛИНЧ: $mime замолк (fed=${d.fed} decoded=${d.decoded}, лечений=${d.healCount}) — кодек исключён из маски") } }
            }
        }
        // Долгая серия кадров на выходе — счётчик пересозданий сбрасываем.
        if (d.outStreak >= 150 && d.healCount > 0) d.healCount = 0
        tickStats(d, user)
        // Surface-рендер: кадр уже на дисплее — bitmap не тянем.
        if (d.boundSurface != null) return null
        return d.latest
    }

    // Сначала пробуем с Surface, не вышло — без Surface (Bitmap).
    private fun createCodec(d: Dec, user: Long): MediaCodec? {
        val wantSurface = if (d.surfaceBadUntil > System.currentTimeMillis()) null else activeSurface(user)
        // When no Surface is wanted, distinct leaves a single attempt without a Surface.
        for (s in listOf(wantSurface, null).distinct()) {
            var err: String? = null
            val c = try {
                MediaCodec.createDecoderByType(d.mime).also { c -> try {
                val mf = MediaFormat.createVideoFormat(d.mime, 1280, 720)
                if (android.os.Build.VERSION.SDK_INT >= 30) try { mf.setInteger(MediaFormat.KEY_LOW_LATENCY, 1) } catch (_: Throwable) {}
                // Qualcomm: режим низкой задержки.
                try { mf.setInteger("vendor.qti-ext-dec-low-latency.enable", 1) } catch (_: Throwable) {}
                c.configure(mf, s, null, 0)
                c.start()
                } catch (e: Throwable) { runCatching { c.release() }; throw e } } } catch (e: Throwable) { err = e.message ?: e.javaClass.simpleName; null }
            if (c != null) {
                d.codec = c; d.boundSurface = s
                surfaceMode[user] = s != null
                // While surfaceBadUntil is in the future, decodeFrame wants no Surface, so the
                // codec is not re-created. Once it passes, the mismatch makes the next frame
                // release the codec and try the Surface again.
                if (s == null && wantSurface != null) { d.surfaceBadUntil = System.currentTimeMillis() + 15_000
                    Log.w("gs-vdec", "Surface-декодер #$user не завёлся ($err) — Bitmap на 15с")
                    if (!d.surfDiagSent) { d.surfDiagSent = true; GsDiag.lines.add("ТЕЛ-SURFACE-FAIL: #$user ${mimeShort(d.mime)} err=$err surfValid=${wantSurface.isValid}") } }
                return c
            }
            if (s != null) Log.w("gs-vdec", "configure(surface) #$user: $err")
        }
        return null
    }

    private fun mimeShort(m: String) = when { m.endsWith("hevc") -> "HEVC"; else -> "H264" }
    // Разовый диаг-отчёт о залипшем декодере.
    val DiagReport = java.util.concurrent.atomic.AtomicReference<String?>(null)

    /**
     * Crop bounds are inclusive: crop-left 0 and crop-right 1279 give 1280. A 1920x1088 buffer
     * with crop-bottom 1079 gives 1080.
     */
    private fun MediaFormat.outW() = try { if (containsKey("crop-right")) getInteger("crop-right") - getInteger("crop-left") + 1 else getInteger(MediaFormat.KEY_WIDTH) } catch (_: Throwable) { 0 }
    private fun MediaFormat.outH() = try { if (containsKey("crop-bottom")) getInteger("crop-bottom") - getInteger("crop-top") + 1 else getInteger(MediaFormat.KEY_HEIGHT) } catch (_: Throwable) { 0 }

    private fun tickStats(d: Dec, user: Long) {
        val now = System.currentTimeMillis()
        if (d.windowStart == 0L) d.windowStart = now
        if (now - d.windowStart >= 3000) {
            val el = (now - d.windowStart) / 1000f
            val tot = d.received + d.lost
            // Example: 90 decoded over 3.0 s gives 30 fps. 3 lost and 87 received gives 3 % loss.
            d.stats = Stats(d.latestW, d.latestH, (d.decoded / el).toInt(),
                if (tot > 0) (d.lost * 100 / tot).coerceAtMost(100) else 0)
            statsMap[user] = d.stats
            // This is integer milliseconds of feed time per decoded frame, and 0 when nothing was
            // decoded.
            val dAvg = if (d.decoded > 0) d.feedNs / d.decoded / 1_000_000 else 0L
            Log.i("gs-vdec", "[vdec-a] #$user ${d.latestW}x${d.latestH} декод=${d.stats.fps}fps потери=${d.stats.loss}% decode_avg=${dAvg}мс режим=${if (d.boundSurface != null) "surface" else "bitmap"}")
            // Раз в 60с статистика в GsDiag.
            if (now - d.diagStatMs >= 60_000) { d.diagStatMs = now; GsDiag.lines.add("ТЕЛ-ПРИЁМ-СТАТ: #$user ${d.latestW}x${d.latestH} fps=${d.stats.fps} потери=${d.stats.loss}% decode_avg=${dAvg}мс режим=${if (d.boundSurface != null) "surface" else "bitmap"}") }
            d.decoded = 0; d.received = 0; d.lost = 0; d.feedNs = 0L; d.windowStart = now
        } else if (d.latestW != d.stats.width || d.latestH != d.stats.height) {
            d.stats = d.stats.copy(width = d.latestW, height = d.latestH)
            statsMap[user] = d.stats
        }
    }

    private fun imageToNv21(img: android.media.Image): Nv21? = try {
        val w = img.width; val h = img.height
        // NV21 needs w*h luma plus w*h/2 interleaved VU bytes: 1280x720 needs 1,382,400 bytes.
        val out = ByteArray(w * h * 3 / 2); var off = 0
        // Y: плоскость 0, строки могут быть длиннее ширины — режем.
        val yp = img.planes[0]; val yb = yp.buffer.duplicate()
        if (yp.rowStride == w) { yb.get(out, 0, minOf(yb.remaining(), w * h)); off = w * h }
        else for (r in 0 until h) { yb.position(r * yp.rowStride); yb.get(out, off, w); off += w }
        // UV: если плоскости уже чередуются (pixelStride=2, rowStride=w) — берём V-буфер целиком как VU,
        // иначе собираем VU попиксельно.
        val up = img.planes[1]; val vp = img.planes[2]
        val vb = vp.buffer.duplicate()
        if (up.pixelStride == 2 && up.rowStride == w) {
            // The copy is capped by the bytes remaining, so a shorter V buffer leaves the tail
            // zero instead of throwing.
            vb.position(0); vb.get(out, w * h, minOf(vb.remaining(), w * h / 2))
        } else {
            val ub = up.buffer.duplicate()
            for (r in 0 until h / 2) for (c in 0 until w / 2) {
                // The U plane's strides are used for both planes, so V is read with the same
                // layout.
                val i = r * up.rowStride + c * up.pixelStride
                out[off++] = vb.get(i); out[off++] = ub.get(i)
            }
        }
        Nv21(out, w, h)
    } catch (_: Throwable) { null }

    private fun nv21ToBitmap(f: Nv21): Bitmap? = try {
        val bo = java.io.ByteArrayOutputStream()
        YuvImage(f.data, ImageFormat.NV21, f.w, f.h, null).compressToJpeg(Rect(0, 0, f.w, f.h), 82, bo)
        val ja = bo.toByteArray(); BitmapFactory.decodeByteArray(ja, 0, ja.size)
    } catch (_: Throwable) { null }

    /**
     * boundSurface is cleared so the next Surface comparison and isSurfaceRendering see no Surface until a
     * codec is created again.
     */
    private fun releaseDec(d: Dec) {
        try { d.codec?.stop() } catch (_: Throwable) {}
        try { d.codec?.release() } catch (_: Throwable) {}
        d.codec = null; d.boundSurface = null; surfaceMode[d.user] = false
    }

    /** Выгрузить кодеки юзеров, от которых не было кадров дольше 8с. */
    @Synchronized
    fun prune() {
        val cut = System.currentTimeMillis() - 8000
        // The keys are copied first, so removal does not run while the map view is being iterated.
        val stale = decs.filterValues { it.lastTouchMs < cut }.keys.toList()
        for (u in stale) { decs.remove(u)?.let { releaseDec(it) }; statsMap.remove(u); surfaceMode.remove(u); lastOutMs.remove(u) }
        // Протухшие Surface-слоты снимаем; пустой список без декодера удаляем.
        surfaceSlots.entries.removeAll { list -> list.value.removeAll { !it.surface.isValid }; list.value.isEmpty() && !decs.containsKey(list.key) }
    }
}
