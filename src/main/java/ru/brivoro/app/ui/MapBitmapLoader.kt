package ru.brivoro.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Images

/** Загружает байты карты из ядра и декодирует в `ImageBitmap`. */
internal class MapBitmapLoader(private val map: MapItem) {
    /** Декодированная карта или `null`, если байты недоступны. */
    suspend fun load(): ImageBitmap? =
        CoreBridge.get().mapBytes(map.fileId.toULong())?.let { Images.decode(it) }
}
