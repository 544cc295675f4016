package ru.brivoro.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * круглый кроп аватарки: жесты двигают и масштабируют снимок, маска круга неподвижна по центру
 * зоны кадрирования. в итоговый jpeg 256×256 попадает квадрат, в который вписан этот круг.
 */

// сторона итогового jpeg.
private const val OUT_SIZE = 256

// лимит декодирования: снимок даунсемплируется степенями двойки, пока длинная сторона
// больше SRC_MAX * 2, чтобы не упасть в OOM в теле кропа.
private const val SRC_MAX = 1440

/**
 * декодирует [uri] с грубым даунсемплом — для аватарки 256×256 читать исходник в полном
 * размере бессмысленно. при ошибке чтения возвращает null.
 */
fun loadForCrop(context: Context, uri: Uri): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
    var sample = 1
    // A failed bounds pass leaves outWidth at -1, so the loop never runs and sample stays 1. For a
    // long side of 6000: 6000 > 2880 and 3000 > 2880, so the loop stops at sample 4 (1500 px).
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > SRC_MAX * 2) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    return runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } }
        .getOrNull()
}

/**
 * модалка круга поверх [src]: жесты двигают/масштабируют, [onDone] получает уже готовый jpeg
 * (по возможности не больше 56 КиБ), [onCancel] — просто закрытие без последствий.
 */
@Composable
fun AvatarCropDialog(
    src: Bitmap,
    accent: Color,
    onCancel: () -> Unit,
    onDone: (ByteArray) -> Unit
) {
    var zoom by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // сторона зоны кадрирования в px; 0 до первого onSizeChanged.
    var view by remember { mutableFloatStateOf(0f) }

    // «вписать» = cover: снимок при zoom = 1 покрывает квадрат целиком.
    fun base(): Float = if (view <= 0f) 1f else max(view / src.width, view / src.height)

    // не даёт сдвинуть снимок так, чтобы в квадрате показался пустой край.
    fun clamp() {
        val total = base() * zoom
        // Allowed pan is half the overhang on each side. A 2000×1000 image at scale 1 in a 1000 px
        // view gives maxX 500 and maxY 0.
        val maxX = max((src.width * total - view) / 2f, 0f)
        val maxY = max((src.height * total - view) / 2f, 0f)
        offset = Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
    }

    Dialog(onDismissRequest = onCancel) {
        Column(
            Modifier
                .background(Gs.panel, Gs.shapeCard)
                .padding(Gs.sSection)
        ) {
            Text(
                "Двигай снимок пальцем, щипок — масштаб. В кружке — то, что увидят.",
                color = Gs.textDim, fontSize = Gs.textSmall
            )
            // зона кадрирования — квадрат; жесты ловятся только здесь (над снимком и маской).
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .padding(top = Gs.sGroup, bottom = Gs.sGroup)
                    .onSizeChanged { view = it.width.toFloat(); clamp() }
                    .pointerInput(Unit) {
                        detectTransformGestures { _, pan, gestureZoom, _ ->
                            zoom = (zoom * gestureZoom).coerceIn(1f, 6f); offset += pan
                            clamp()
                        }
                    }
            ) {
                Canvas(
                    Modifier.fillMaxWidth().aspectRatio(1f)
                        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
                ) {
                    val total = base() * zoom
                    val w = src.width * total; val h = src.height * total
                    val left = (size.width - w) / 2f + offset.x
                    val top = (size.height - h) / 2f + offset.y
                    val img = src.asImageBitmap()
                    // Translating and then scaling puts source pixel (x, y) at (left + x·total,
                    // top + y·total). cut relies on this same mapping.
                    drawContext.transform.translate(left, top)
                    try {
                        drawContext.canvas.save()
                        try {
                            drawContext.transform.scale(total, total, Offset.Zero)
                            drawImage(img)
                        } finally { drawContext.canvas.restore() }
                    } finally { drawContext.transform.translate(-left, -top) }
                    // затемнение вокруг круга: сам круг вырезается, в нём снимок виден как есть.
                    // The dimming has a layer of its own, so the cut clears it and not the photo.
                    drawContext.canvas.saveLayer(size.toRect(), Paint())
                    drawRect(color = Color.Black.copy(alpha = 0.55f))
                    drawCircle(Color.Transparent, radius = size.minDimension / 2f, blendMode = BlendMode.Clear)
                    drawContext.canvas.restore()
                    drawCircle(accent, radius = size.minDimension / 2f, style = Stroke(width = 4f))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Масштаб", color = Gs.textDim, fontSize = Gs.textSmall)
                Slider(
                    value = zoom, onValueChange = { zoom = it; clamp() },
                    valueRange = 1f..6f, modifier = Modifier.padding(start = Gs.sGroup),
                    colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent)
                )
            }
            Row(Modifier.fillMaxWidth().padding(top = Gs.sGroup), horizontalArrangement = Arrangement.End) {
                TextButton(onCancel) { Text("Отмена") }
                TextButton(onClick = { onDone(cut(src, view, base() * zoom, offset)) }) {
                    Text("ПОСТАВИТЬ", color = accent, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

private fun cut(src: Bitmap, view: Float, scale: Float, offset: Offset): ByteArray {
    // Before the first layout, view is 0, so the whole image is stretched to 256×256 with its
    // aspect ignored.
    val out = if (view <= 0f || scale <= 0f) {
        Bitmap.createScaledBitmap(src, OUT_SIZE, OUT_SIZE, true)
    } else {
        // видимый квадрат в пикселях исходника
        val half = view / (scale * 2f)
        // This inverts the draw mapping (screen = left + srcX·scale). For a 2000×1000 source in a
        // 1000 px view at zoom 1, scale is 1, half is 500 and left is 500, so columns 500..1500
        // are cut at full height.
        val left = src.width / 2f - half - offset.x / scale
        val top = src.height / 2f - half - offset.y / scale
        val side = view / scale
        // Rounding can push the square just past an edge. Coercing x and y and clipping the width
        // and height to what remains keeps createBitmap in range. A clipped rect is not square and
        // gets stretched to 256×256.
        val x = left.roundToInt().coerceIn(0, max(src.width - 1, 0))
        val y = top.roundToInt().coerceIn(0, max(src.height - 1, 0))
        Bitmap.createScaledBitmap(
            Bitmap.createBitmap(
                src,
                x,
                y,
                min(side.roundToInt(), src.width - x).coerceAtLeast(1),
                min(side.roundToInt(), src.height - y).coerceAtLeast(1)
            ), OUT_SIZE, OUT_SIZE, true
        )
    }
    // не больше 56 КиБ: начинаем щедро, гасим качество, пока влезет.
    for (q in intArrayOf(90, 75, 60, 45, 30)) {
        val jpegOut = java.io.ByteArrayOutputStream(); out.compress(Bitmap.CompressFormat.JPEG, q, jpegOut)
        // 57344 bytes is 56 KiB. Qualities are tried from highest to lowest and the first that
        // fits is returned.
        if (jpegOut.size() <= 57344) return jpegOut.toByteArray()
    }
    // Nothing fitted, so the quality-30 result is returned even though it is over the limit.
    val jpegOut = java.io.ByteArrayOutputStream()
    out.compress(Bitmap.CompressFormat.JPEG, 30, jpegOut)
    return jpegOut.toByteArray()
}
