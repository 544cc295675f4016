/*
 * Shows a floating window above other apps with a live preview of the broadcast, built entirely in
 * code by show and removed by hide. show builds the view tree, adds it through the WindowManager
 * and starts the refresh runnable. Every 130 ms on the main looper, refresh switches between the
 * camera TextureView and the ImageView and updates whichever one is visible. All state lives in
 * this object's fields, so only one window exists at a time: a non-null root means it is shown,
 * and hide clears every view reference. The frame and grip touch listeners edit the shared params
 * and push them with updateViewLayout, while taps show or fade the chrome using chromeUntil and
 * fadeChrome.
 */
package ru.brivoro.app.broadcast

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Плавающее окошко «В ЭФИРЕ» поверх других приложений (TYPE_APPLICATION_OVERLAY) с превью трансляции:
 * в режиме камеры — TextureView с предпросмотром камеры, иначе — последний кадр из [SelfPreview] или заглушка.
 *
 * Управление: окно перетаскивается целиком, тап показывает/прячет шапку и кнопки поверх видео (или разворачивает
 * свёрнутое окно), уголок справа внизу меняет ширину.
 */
object BroadcastOverlay {
    /**
     * All runnables posted here run on the main thread, which is also where the views are touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only between a successful build in show and hide, and show returns early while it
     * is set.
     */
    private var root: View? = null
    /**
     * The same LayoutParams instance is mutated by dragging, resizing and minimizing, then passed
     * back to updateViewLayout each time.
     */
    private var params: WindowManager.LayoutParams? = null
    private var body: LinearLayout? = null        // содержимое окна (сворачивается целиком)
    private var miniBadge: View? = null         // свёрнутое состояние — просто надпись «В ЭФИРЕ»
    private var img: ImageView? = null          // кадр экрана / заглушка
    private var camView: TextureView? = null    // предпросмотр камеры; показывается в режиме камеры
    private var chrome: View? = null            // шапка и кнопки поверх видео, ~3с после тапа
    /**
     * Wall-clock deadline in milliseconds, and fadeChrome hides the chrome only once the current
     * time has reached it.
     */
    private var chromeUntil = 0L
    private var wm: WindowManager? = null
    private var minimized = false
    /**
     * Width restored when un-minimizing; 0 falls back to wrap content.
     */
    private var expandedWidth = 0
    private var accent = Color.parseColor("#F2A900")
    /**
     * Drawn once with the accent value current at that moment; later accent changes do not redraw
     * it.
     */
    private var placeholderBmp: Bitmap? = null
    private const val CHROME_MS = 3000L

    /**
     * Reschedules itself on every run, so it keeps going until hide removes it; while minimized
     * each run only reschedules.
     */
    private val refresh = object : Runnable {
        override fun run() {
            if (!minimized) {
                val m = Broadcast.mode.value
                val isCam = m == BroadcastMode.CAMERA
                camView?.visibility = if (isCam) View.VISIBLE else View.GONE
                img?.visibility = if (isCam) View.GONE else View.VISIBLE
                // The transform is reapplied on every tick because the camera geometry and screen
                // rotation can change between ticks.
                if (isCam) camView?.let { applyCamTransform(it) }
                else img?.setImageBitmap(SelfPreview.bmp ?: placeholder())
            }
            // A 130 ms period gives about 7.7 updates per second.
            handler.postDelayed(this, 130L)
        }
    }

    // Реальный поворот экрана в градусах (0/90/180/270).
    private fun displayDeg(tv: View): Int {
        // Display rotation is one of the Surface.ROTATION_* values 0..3, so multiplying by 90
        // gives degrees; a detached view with no display counts as 0.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            tv.display?.rotation ?: 0
        else @Suppress("DEPRECATION")
            (tv.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        return r * 90
    }

    /**
     * Last buffer size passed to setDefaultBufferSize, so the call is made only when the camera
     * size changes.
     */
    private var camBuf: Pair<Int, Int> = 0 to 0

    /* Подгоняет высоту TextureView под пропорции кадра камеры (в пределах 84..320dp) и поворачивает
       предпросмотр под текущую ориентацию экрана. */
    private fun applyCamTransform(tv: TextureView) {
        // (ширина, высота, поворот сенсора, …)
        val (cw, ch, sensor, _) = CameraCapture.previewGeom()
        // Skips the tick until the camera reports a size and the view is laid out, which also
        // keeps frameW nonzero for the division below.
        if (cw <= 0 || ch <= 0 || tv.width <= 0) return
        if (camBuf != (cw to ch)) { tv.surfaceTexture?.setDefaultBufferSize(cw, ch); camBuf = cw to ch }
        val screenDeg = displayDeg(tv)
        // размеры кадра с учётом поворота сенсора
        val (srcLW, srcLH) = if (sensor % 180 != 0) ch to cw else cw to ch
        // Example: a 1440×1080 camera with sensor 90 becomes 1080×1440; with the screen at 90
        // degrees, frameW is 1440 and frameH is 1080.
        val sideways = screenDeg % 180 != 0
        val frameW = if (sideways) srcLH else srcLW        // ширина предпросмотра с учётом поворота экрана
        val frameH = if (sideways) srcLW else srcLH
        // Height follows the frame's aspect ratio. Example: 420 px wide and frameW×frameH = 1080×1440
        // gives 420·1440/1080 = 560 px, then clamped to 84..320 dp. Multiplying as Long keeps the
        // product from overflowing Int.
        val totalH = (tv.width.toLong() * frameH / frameW).toInt().coerceIn(dpToPx(tv, 84), dpToPx(tv, 320))
        // перекладываем только при заметной разнице, чтобы не дёргать layout на каждом кадре
        if (abs(tv.layoutParams.height - totalH) > 4) {
            val lp = tv.layoutParams
            lp.height = totalH
            tv.layoutParams = lp
            tv.requestLayout()
        }
        // After a height change the view keeps its old height until the next layout pass, so the
        // matrix is built on a later tick.
        if (tv.height <= 0) return
        val m = Matrix()
        val vw = tv.width.toFloat(); val vh = tv.height.toFloat(); val cx = vw / 2; val cy = vh / 2
        when (screenDeg) {
            // For 90/270, the content is first fitted into a rect with width and height swapped
            // and centred on the view, then rotated about the centre so it fills the view again.
            // Example: for a 420×560 view, dst is 560×420 offset by (−70, 70), giving (−70, 70,
            // 490, 490).
            90, 270  -> { val dst = RectF(0f, 0f, vh, vw); dst.offset(cx - dst.centerX(), cy - dst.centerY())
                          m.setRectToRect(RectF(0f, 0f, vw, vh), dst, Matrix.ScaleToFit.FILL)
                          m.postRotate(if (screenDeg == 90) -90f else 90f, cx, cy) }
            // At 0 degrees the matrix stays identity, which clears any earlier rotation.
            180      -> m.postRotate(180f, cx, cy)
        }
        tv.setTransform(m)
    }

    /**
     * Same rounding as toPx, but it takes the density from the view's resources.
     */
    private fun dpToPx(v: View, dp: Int): Int = (dp * v.resources.displayMetrics.density).roundToInt()

    /** Заглушка, пока нет кадров превью. Рисуется один раз и кэшируется — её запрашивает цикл обновления каждые ~130мс. */
    private fun placeholder(): Bitmap {
        placeholderBmp?.let { return it }
        // A 240×135 pixel bitmap; the ImageView's FIT_CENTER scales it to the window width.
        val w = 240; val h = 135
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(Color.parseColor("#101418"))                       // тёмно-серый фон
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = accent; p.textSize = 22f; p.textAlign = Paint.Align.CENTER; p.isFakeBoldText = true
        c.drawText("ЭФИР ИДЁТ", w / 2f, h / 2f - 6f, p)
        p.textSize = 13f; p.color = Color.parseColor("#8899AA"); p.isFakeBoldText = false
        c.drawText("превью недоступно на этом телефоне", w / 2f, h / 2f + 18f, p)
        placeholderBmp = b
        return b
    }

    /**
     * Overlay windows require the draw-over-other-apps permission, which Settings.canDrawOverlays
     * reports.
     */
    fun needsPermission(context: Context) = !Settings.canDrawOverlays(context)

    /** Показать окошко, если есть разрешение. Идемпотентно (повторный вызов только меняет цвет акцента). */
    fun show(context: Context, accent: Int) {
        // The accent is stored before the early return, but views already built keep the colors
        // they were created with.
        this.accent = accent
        if (root != null) return
        if (needsPermission(context)) return
        // Views are created on the application context, so the window does not hold the caller's
        // context.
        val ctx = context.applicationContext
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val d = ctx.resources.displayMetrics.density

        /* ───── Окно: [надпись свёрнутого состояния] + тело: видео, поверх — шапка, кнопки и уголок ширины ───── */
        val frame = LinearLayout(ctx)
        frame.orientation = LinearLayout.VERTICAL
        frame.background = GradientDrawable().apply {
            cornerRadius = toPx(d, 10).toFloat()
            setColor(Color.parseColor("#CC0F1113"))
            setStroke(toPx(d, 2), accent)
        }
        frame.setPadding(toPx(d, 2), toPx(d, 2), toPx(d, 2), toPx(d, 2))

        // шапка: надпись и кнопка сворачивания
        val header = LinearLayout(ctx)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.background = GradientDrawable().apply {
            cornerRadius = toPx(d, 8).toFloat()
            setColor(Color.parseColor("#99000000"))
        }
        val title = TextView(ctx).apply {
            text = "В ЭФИРЕ"
            setTextColor(accent)
            textSize = 10f
            setPadding(toPx(d, 6), toPx(d, 2), toPx(d, 6), toPx(d, 2))
        }
        val minBtn = pill(ctx, "—", toPx(d, 24)) { toggleMinimize() }
        header.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        header.addView(minBtn)

        val image = ImageView(ctx).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            setBackgroundColor(Color.parseColor("#20000000"))
        }
        img = image
        val imgLp = LinearLayout.LayoutParams(-1, -2)
        ctx.getSharedPreferences("gs", Context.MODE_PRIVATE).edit().remove("ov_cam_rot").apply()

        val tex = TextureView(ctx).apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                // Uses the camera's preview size if known, otherwise 1440×1080, and then hands a
                // Surface over this texture to CameraCapture.
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                    val (pw, ph) = CameraCapture.previewInfo()
                    st.setDefaultBufferSize(if (pw <= 0) 1440 else pw, if (ph <= 0) 1080 else ph)
                    CameraCapture.setPreviewSurface(Surface(st), st)
                }

                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // preview surface has been detached.
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                    CameraCapture.setPreviewSurface(null)
                    return true
                }

                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}

                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
            }
        }
        camView = tex
        // Starting height of 150dp; applyCamTransform replaces it once camera geometry is
        // available.
        val camLp = LinearLayout.LayoutParams(-1, toPx(d, 150))

        // нижние кнопки: смена камеры и переключение источника
        val controls = LinearLayout(ctx)
        controls.orientation = LinearLayout.HORIZONTAL
        controls.gravity = Gravity.CENTER
        controls.setPadding(0, toPx(d, 4), 0, 0)
        // Every pill click first extends the chrome timer, and this one acts only in camera mode.
        controls.addView(pill(ctx, "СМЕНИТЬ", toPx(d, 30)) {
            if (Broadcast.mode.value == BroadcastMode.CAMERA) Broadcast.onSwitchCamera()
        }, marginLp(toPx(d, 3)))
        // Toggles between camera and screen capture; any other mode does nothing.
        controls.addView(pill(ctx, "ИСТОЧНИК", toPx(d, 30)) {
            when (Broadcast.mode.value) {
                BroadcastMode.CAMERA -> Broadcast.onStartScreen(Broadcast.shareAppAudio)
                BroadcastMode.SCREEN -> Broadcast.onStartCamera(true)
                else -> {}
            }
        }, marginLp(toPx(d, 3)))

        // Children of a FrameLayout stack in insertion order, so the chrome added after media
        // draws on top and gets touches first.
        val stage = FrameLayout(ctx)
        val media = LinearLayout(ctx)
        media.orientation = LinearLayout.VERTICAL
        media.addView(image, imgLp)
        media.addView(tex, camLp)
        stage.addView(media)

        val grip = TextView(ctx).apply {
            text = "⇲"
            setTextColor(accent)
            textSize = 14f
        }
        val overlayChrome = FrameLayout(ctx)
        overlayChrome.addView(header, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        overlayChrome.addView(controls, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        overlayChrome.addView(grip, FrameLayout.LayoutParams(toPx(d, 22), toPx(d, 22), Gravity.BOTTOM or Gravity.END))
        // The chrome starts hidden, and the first tap on the window fades it in.
        overlayChrome.alpha = 0f
        overlayChrome.visibility = View.GONE
        stage.addView(overlayChrome, FrameLayout.LayoutParams(-1, -1))
        chrome = overlayChrome

        val content = LinearLayout(ctx)
        content.orientation = LinearLayout.VERTICAL
        content.addView(stage)
        body = content

        // Visible only while minimized, when it replaces the body.
        val badge = TextView(ctx).apply {
            text = "В ЭФИРЕ"
            setTextColor(accent)
            textSize = 11f
            isSingleLine = true
            setPadding(toPx(d, 8), toPx(d, 4), toPx(d, 8), toPx(d, 4))
            visibility = View.GONE
        }
        miniBadge = badge
        frame.addView(badge)
        frame.addView(content)
        root = frame

        // The window starts at 150dp wide with wrap-content height. NOT_FOCUSABLE keeps key input
        // going to the app behind, and LAYOUT_NO_LIMITS lets the window be dragged partly off
        // screen.
        val lp = WindowManager.LayoutParams(
            toPx(d, 150), -2,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        )
        lp.gravity = Gravity.TOP or Gravity.START
        lp.x = toPx(d, 12)
        lp.y = toPx(d, 80)
        params = lp
        expandedWidth = toPx(d, 150)
        // Touches that the buttons or grip consume never reach this listener, so dragging works
        // from any other part of the window.
        frame.setOnTouchListener(dragListener(ctx))
        // Width bounds of 84..320dp, the same range that applyCamTransform uses to clamp the
        // camera height.
        grip.setOnTouchListener(resizeListener(toPx(d, 84), toPx(d, 320)))
        // A failed addView is swallowed, and the rest of the setup still runs.
        runCatching { wm.addView(frame, lp) }
        this.wm = wm
        // Starts the refresh loop; hide is what stops it.
        handler.post(refresh)
    }

    private fun toPx(d: Float, dp: Int) = (dp * d).roundToInt()

    /** Убрать окошко и сбросить состояние. */
    fun hide() {
        // Callbacks are removed first so that no pending runnable touches the views after they are
        // detached.
        handler.removeCallbacks(refresh); handler.removeCallbacks(fadeChrome)
        root?.let { runCatching { wm?.removeView(it) } }
        // Clearing root is what allows the next show to build a fresh window.
        root = null; img = null; camView = null; body = null; chrome = null; miniBadge = null; this.wm = null
        minimized = false; chromeUntil = 0L
        SelfPreview.clear()
    }

    /** Свернуть окно до надписи «В ЭФИРЕ» или развернуть обратно. */
    private fun toggleMinimize() {
        minimized = !minimized
        body?.visibility = if (minimized) View.GONE else View.VISIBLE
        miniBadge?.visibility = if (minimized) View.VISIBLE else View.GONE
        if (minimized) hideChrome()
        params?.let { p ->
            p.width = if (minimized) -2 else (if (expandedWidth > 0) expandedWidth else -2)   // свёрнутое — по содержимому
            runCatching { wm?.updateViewLayout(root, p) }
        }
    }

    // Показать шапку и кнопки; прячутся через [CHROME_MS] после последнего тапа, повторный тап продлевает.
    private fun showChrome() {
        val c = chrome ?: return
        // Every call pushes the deadline forward and reposts fadeChrome, so only the latest tap's
        // timer can hide the chrome.
        chromeUntil = System.currentTimeMillis() + CHROME_MS
        handler.removeCallbacks(fadeChrome); handler.postDelayed(fadeChrome, CHROME_MS)
        // Alpha resets to 0 only when the chrome was GONE; if it was already visible, the fade-in
        // continues from its current alpha.
        if (c.visibility != View.VISIBLE) { c.visibility = View.VISIBLE; c.alpha = 0f }
        c.animate().alpha(1f).setDuration(160).start()
    }
    private fun hideChrome() {
        val c = chrome ?: return
        // The end action checks identity so that an animation from a window already hidden cannot
        // hide the chrome of a newer window.
        c.animate().alpha(0f).setDuration(220).withEndAction { if (chrome === c) c.visibility = View.GONE }.start()
    }
    private val fadeChrome = Runnable { if (System.currentTimeMillis() >= chromeUntil) hideChrome() }
    /**
     * The chrome counts as shown only above 0.5 alpha, so a tap during a fade-out shows it again
     * instead of hiding it.
     */
    private fun chromeShown() = (chrome?.let { it.visibility == View.VISIBLE && it.alpha > 0.5f }) ?: false

    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).roundToInt()

    /** Кнопка-«таблетка»: минимальные ширина и высота равны `size`, текст по центру. */
    private fun pill(ctx: Context, label: String, size: Int, onClick: () -> Unit): TextView =
        TextView(ctx).apply {
            text = label
            setTextColor(Color.WHITE)
            textSize = 13f
            isSingleLine = true
            gravity = Gravity.CENTER
            minWidth = size; minHeight = size
            // Example: size 60 px gives 15 px side padding and a 20 px corner radius.
            setPadding(size / 4, 0, size / 4, 0)
            background = GradientDrawable().apply {
                cornerRadius = (size / 3).toFloat()
                setColor(Color.parseColor("#33FFFFFF"))
            }
            setOnClickListener { showChrome(); onClick() }
        }

    /** Параметры кнопки с боковыми отступами. */
    private fun marginLp(m: Int) = LinearLayout.LayoutParams(-2, -2).apply { setMargins(m, 0, m, 0) }

    /** Перетаскивание окна (с порогом touch slop); тап разворачивает свёрнутое окно или показывает/прячет кнопки. */
    private fun dragListener(ctx: Context): View.OnTouchListener {
        val slop = ViewConfiguration.get(ctx).scaledTouchSlop
        // These captured vars persist across events for the lifetime of this listener.
        var x0 = 0; var y0 = 0; var tx = 0f; var ty = 0f; var moved = false
        return View.OnTouchListener { _, e ->
            val p = params ?: return@OnTouchListener false
            when (e.action) {
                // Raw screen coordinates are used because the window moves under the finger, which
                // would shift view-relative coordinates.
                MotionEvent.ACTION_DOWN -> { x0 = p.x; y0 = p.y; tx = e.rawX; ty = e.rawY; moved = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - tx; val dy = e.rawY - ty
                    // Offsets are measured from the down point, so once the slop is crossed the
                    // window catches up at once. Example: with a 16 px slop, a 20 px move shifts
                    // the window by 20 px.
                    if (!moved && kotlin.math.hypot(dx, dy) > slop) moved = true
                    if (moved) { p.x = x0 + dx.toInt(); p.y = y0 + dy.toInt(); runCatching { wm?.updateViewLayout(root, p) } }
                }
                // A release without a drag counts as a tap.
                MotionEvent.ACTION_UP -> if (!moved) {                       // тап: свёрнутое — развернуть, иначе показать/спрятать кнопки
                    if (minimized) toggleMinimize() else if (chromeShown()) hideChrome() else showChrome()
                }
                else -> return@OnTouchListener false
            }
            true
        }
    }

    /** Изменение ширины окна за уголок в пределах [min, max]. */
    private fun resizeListener(min: Int, max: Int): View.OnTouchListener {
        // Starting width and finger x for the current drag, captured per listener.
        var w0 = 0; var tx = 0f
        return View.OnTouchListener { _, e ->
            val p = params ?: return@OnTouchListener false
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { w0 = p.width; tx = e.rawX }
                MotionEvent.ACTION_MOVE -> {
                    // Example: w0 = 420 px plus a 100 px drag gives 520, clamped to the max (320dp
                    // in px).
                    val nw = (w0 + (e.rawX - tx)).toInt().coerceIn(min, max)
                    // expandedWidth follows the resize so minimize and restore keep the new width.
                    p.width = nw; expandedWidth = nw
                    runCatching { wm?.updateViewLayout(root, p) }
                }
                else -> return@OnTouchListener false
            }
            true
        }
    }
}
