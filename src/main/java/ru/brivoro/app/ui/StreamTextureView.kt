/*
 * Shows one user's decoded video stream on a TextureView and fits it to the view. When the texture
 * becomes available, a Surface is made and attached to VideoDecoders under the current user and
 * prio. Destroying the texture detaches and releases that Surface, and rebind moves a live surface
 * to another user or priority. Texture, size, frame and layout changes all recompute the transform
 * from the decoder's last frame size and rotQ.
 */
package ru.brivoro.app.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

import ru.brivoro.app.broadcast.VideoDecoders

internal class StreamTextureView(ctx: Context) : TextureView(ctx) {
    /**
     * Null until the texture is available, and null again after it is destroyed.
     */
    private var surf: Surface? = null
    var user = 0L
    var rotQ = 0
    var prio = 0

    init {
        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                val s = Surface(st)
                surf = s
                VideoDecoders.attachSurface(user, s, prio)
                refreshTransform()
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                refreshTransform()
            }

            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                surf?.let {
                    VideoDecoders.detachSurface(user, it)
                    it.release()
                }
                surf = null
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) = refreshTransform()
        }

        // Пересчитать преобразование после каждой смены раскладки.
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            refreshTransform()
        }
    }

    /** Применить текущий размер/матрицу по данным последнего кадра декодера для [user]. */
    fun refreshTransform() {
        // With no stats yet for the user, the current transform is left unchanged.
        val st = VideoDecoders.statsFor(user) ?: return
        // The mask keeps the quarter-turn count in 0..3, so 5 becomes 1 and -1 becomes 3.
        applyTransform(st.width, st.height, rotQ and 3)
    }

    fun rebind(newUser: Long, newPrio: Int) {
        // When user and priority are unchanged, the surface is not detached and reattached.
        if (newUser == user && newPrio == prio) return
        surf?.let { VideoDecoders.detachSurface(user, it) }
        user = newUser
        prio = newPrio
        surf?.let { VideoDecoders.attachSurface(user, it, prio) }
    }

    fun applyTransform(voW: Int, voH: Int, rotQ: Int) {
        if (voW <= 0 || voH <= 0 || width <= 0 || height <= 0) return

        val m = Matrix()
        // Undo the default stretch to view size, then center, rotate, and fit.
        m.postScale(voW.toFloat() / width.toFloat(), voH.toFloat() / height.toFloat())
        m.postTranslate(-voW / 2f, -voH / 2f)
        m.postRotate(rotQ * 90f)

        // For example, a 1280x720 frame turned once occupies 720x1280, and in a 1080x1920 view the
        // scale is min(1.5, 1.5) = 1.5.
        val rotW = if (rotQ % 2 == 1) voH else voW
        val rotH = if (rotQ % 2 == 1) voW else voH
        // Fit, keep aspect ratio. Using maxOf here would crop one video dimension on landscape views.
        val scale = minOf(width.toFloat() / rotW.toFloat(), height.toFloat() / rotH.toFloat())

        m.postScale(scale, scale)
        m.postTranslate(width / 2f, height / 2f)
        setTransform(m)
    }
}
