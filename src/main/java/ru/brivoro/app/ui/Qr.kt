package ru.brivoro.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import ru.brivoro.app.core.Images

/** QR-коды приглашений (ZXing): картинка ссылки и распознавание с картинки или кадра камеры. */
object Qr {
    /** Чёрно-белая картинка [size]×[size] с QR текста [text]; null — не удалось. */
    fun encode(text: String, size: Int = 512): Bitmap? = runCatching {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        val px = IntArray(size * size) { if (m[it % size, it / size]) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }.getOrNull()

    /** Текст QR с картинки. */
    fun decode(bmp: Bitmap): String? {
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        return decode(RGBLuminanceSource(bmp.width, bmp.height, px))
    }

    /** Текст QR с картинки по [uri] (галерея). */
    fun decode(context: Context, uri: Uri): String? = runCatching {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        Images.decodeLimitedBitmap(bytes)?.let(::decode)
    }.getOrNull()

    /** Текст QR с кадра камеры: по яркости (плоскость Y). */
    fun decodeYuv(img: ImageProxy): String? = runCatching {
        val y = img.planes[0]
        val buf = y.buffer
        val data = ByteArray(buf.remaining()).also { buf.get(it) }
        decode(PlanarYUVLuminanceSource(data, y.rowStride, img.height, 0, 0, img.width, img.height, false))
    }.getOrNull()

    private fun decode(src: LuminanceSource): String? = runCatching {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(src)), mapOf(DecodeHintType.TRY_HARDER to true)).text
    }.getOrNull()
}
