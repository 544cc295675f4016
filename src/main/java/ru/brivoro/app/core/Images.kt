package ru.brivoro.app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.max

/** Decoded-image caches fed from the core. */
object Images {
    private val avatars = ConcurrentHashMap<Long, Pair<Long, ImageBitmap?>>()
    private val emblems = ConcurrentHashMap<Long, Pair<Long, ImageBitmap?>>()
    private val requestedAvatars = ConcurrentHashMap<Long, Long>()
    private val requestedEmblems = ConcurrentHashMap<Long, Long>()

    private val generationState = mutableIntStateOf(0)

    /// Bumped whenever the session caches are cleared. Anything that renders an
    /// image can read it so Compose recomposes and `avatar()` is re-evaluated.
    val generation: Int
        get() = generationState.intValue

    fun cachedAvatar(userId: Long, ver: Long): ImageBitmap? =
        avatars[userId]?.takeIf { it.first == ver }?.second

    fun cachedEmblem(channelId: Long, ver: Long): ImageBitmap? =
        emblems[channelId]?.takeIf { it.first == ver }?.second

    fun avatar(userId: Long, ver: Long): ImageBitmap? {
        avatars[userId]?.let { (v, img) -> if (v == ver) return img }
        val data = CoreBridge.get().avatarBytes(userId.toULong())
        if (data == null) {
            // request each (user, version) once
            if (requestedAvatars.put(userId, ver) != ver) {
                CoreBridge.cmdValue("RequestAvatar", userId)
            }
            return null
        }
        val img = decode(data)
        avatars[userId] = ver to img
        return img
    }

    fun emblem(channelId: Long, ver: Long): ImageBitmap? {
        emblems[channelId]?.let { (v, img) -> if (v == ver) return img }
        val data = CoreBridge.get().emblemBytes(channelId.toUInt())
        if (data == null) {
            if (requestedEmblems.put(channelId, ver) != ver) {
                CoreBridge.cmdValue("RequestChannelEmblem", channelId)
            }
            return null
        }
        val img = decode(data)
        emblems[channelId] = ver to img
        return img
    }

    fun clearSessionCaches() {
        avatars.clear()
        emblems.clear()
        requestedAvatars.clear()
        requestedEmblems.clear()
        generationState.intValue += 1
    }

    /** Default largest long side (px) for limited decoding. */
    const val PHOTO_MAX_DIM = 2048
    /** Largest long side (px) used by [decode] for avatars and emblems. */
    const val AVATAR_MAX_DIM = 512

    fun decode(bytes: ByteArray): ImageBitmap? = decodeLimited(bytes, AVATAR_MAX_DIM)

    // Guard against memory blow-ups: a small compressed file can claim huge dimensions,
    // so the bounds are parsed *first* (cheap, no pixel alloc), and only an already
    // size-capped/sampled decode is ever performed.
    fun decodeLimited(bytes: ByteArray, maxDim: Int = PHOTO_MAX_DIM): ImageBitmap? =
        decodeLimitedBitmap(bytes, maxDim)?.asImageBitmap()

    fun decodeLimitedBitmap(bytes: ByteArray, maxDim: Int = PHOTO_MAX_DIM): Bitmap? =
        runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            val sampled = sampledOptions(opts, maxDim) ?: return null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sampled)
        }.getOrNull()

    fun decodeFileLimited(path: String, maxDim: Int = PHOTO_MAX_DIM): ImageBitmap? =
        runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, opts)
            val sampled = sampledOptions(opts, maxDim) ?: return null
            BitmapFactory.decodeFile(path, sampled)?.asImageBitmap()
        }.getOrNull()

    // Shared by byte- and file-based decoding; null = unsafe/undecodable.
    private fun sampledOptions(opts: BitmapFactory.Options, maxDim: Int): BitmapFactory.Options? {
        val w = opts.outWidth
        val h = opts.outHeight
        if (w <= 0 || h <= 0) return null
        if (w.toLong() * h > MAX_SRC_PIXELS) return null
        var sample = 1
        while (max(w, h) / sample > maxDim) sample *= 2
        return BitmapFactory.Options().apply { inSampleSize = sample }
    }

    // ~120 Mpx source ceiling (~480 MB ARGB_8888): anything larger is rejected as
    // unsafe rather than allocated.
    private const val MAX_SRC_PIXELS = 120_000_000L
}

/** Аватар пользователя; пока байты не пришли — null, и запрос повторяется, пока экран показан. */
@Composable
fun rememberAvatar(userId: Long, ver: Long): ImageBitmap? {
    val img by produceState(Images.cachedAvatar(userId, ver), userId, ver, Images.generation) {
        while (value == null) {
            value = withContext(Dispatchers.IO) { runCatching { Images.avatar(userId, ver) }.getOrNull() }
            if (value == null) delay(500)
        }
    }
    return img
}

private val thumbs = ConcurrentHashMap<Long, ImageBitmap>()

/** Превью вложения по [fileId] из ядра; null — превью у файла нет. */
@Composable
fun rememberThumb(fileId: Long): ImageBitmap? {
    val img by produceState(thumbs[fileId], fileId) {
        if (value == null) value = withContext(Dispatchers.IO) {
            runCatching { CoreBridge.get().fileThumb(fileId.toULong())?.let { Images.decodeLimited(it, 512) } }.getOrNull()
        }?.also { thumbs[fileId] = it }
    }
    return img
}

/** Эмблема канала; как [rememberAvatar]: пока байты не пришли — null. */
@Composable
fun rememberEmblem(channelId: Long, ver: Long): ImageBitmap? {
    val img by produceState(Images.cachedEmblem(channelId, ver), channelId, ver, Images.generation) {
        while (value == null) {
            value = withContext(Dispatchers.IO) { runCatching { Images.emblem(channelId, ver) }.getOrNull() }
            if (value == null) delay(500)
        }
    }
    return img
}

/** Картинка по [uri], уменьшенная до [maxDim] по длинной стороне и сжатая в JPEG не больше [maxBytes]. */
fun fitImage(context: Context, uri: Uri, maxDim: Int, maxBytes: Int): ByteArray? =
    runCatching {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        Images.decodeLimitedBitmap(bytes, maxDim * 2)?.let { fitBitmap(it, maxDim, maxBytes) }
    }.getOrNull()

/** То же для картинки из ресурсов приложения. */
fun fitImageRes(context: Context, res: Int, maxDim: Int, maxBytes: Int): ByteArray? =
    runCatching {
        BitmapFactory.decodeResource(context.resources, res)?.let { fitBitmap(it, maxDim, maxBytes) }
    }.getOrNull()

private fun fitBitmap(src: Bitmap, maxDim: Int, maxBytes: Int): ByteArray? {
    val sc = minOf(1f, maxDim.toFloat() / max(src.width, src.height))
    val bmp = if (sc < 1f) Bitmap.createScaledBitmap(src, (src.width * sc).toInt().coerceAtLeast(1),
        (src.height * sc).toInt().coerceAtLeast(1), true) else src
    // Качество снижается, пока файл не влезет в предел.
    for (q in intArrayOf(90, 80, 70, 60, 50, 40, 30)) {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
        if (out.size() <= maxBytes) return out.toByteArray()
    }
    return null
}
