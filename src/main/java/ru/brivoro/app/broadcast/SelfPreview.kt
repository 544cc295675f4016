package ru.brivoro.app.broadcast

import android.graphics.Bitmap

/**
 * Последний кадр своего стрима для локального предпросмотра.
 */
object SelfPreview {
    @Volatile var bmp: Bitmap? = null
        private set

    // максимальная сторона превью в пикселях
    private const val MAX = 260

    /**
     * Обновить превью кадром: уменьшает [src] до [MAX] по большей стороне
     * в вызывающем потоке.
     */
    fun update(src: Bitmap) {
        if (src.width <= 0 || src.height <= 0) return
        // Smaller sources are scaled up as well. For example, 1920x1080 gives 260x146.
        val sc = MAX.toFloat() / maxOf(src.width, src.height)
        // Keeps at least one pixel for extreme aspect ratios.
        val w = (src.width * sc).toInt().coerceAtLeast(1)
        val h = (src.height * sc).toInt().coerceAtLeast(1)
        // filter=true: сглаживание при уменьшении
        bmp = runCatching { Bitmap.createScaledBitmap(src, w, h, true) }.getOrNull() ?: return
    }

    fun clear() { bmp = null }
}
