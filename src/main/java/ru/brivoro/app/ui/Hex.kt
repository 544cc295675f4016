/*
 * Draws two decorative Compose canvases: a band of hexagon outlines along the bottom edge, and a
 * logo made of an upper half-ring with two rounded bars. Each composable builds its DrawScope
 * lambda inside remember keyed on color, so the lambda is rebuilt only when the color changes. It
 * is then passed to Canvas as onDraw, which reads the canvas size on every draw. hexPath supplies
 * the six-vertex outline used by the backdrop.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Шестиугольник с центром (cx, cy) и радиусом описанной окружности r;
 * вершины начинаются с угла -30°.
 */
private fun DrawScope.hexPath(cx: Float, cy: Float, r: Float): Path {
    val p = Path()
    for (i in 0..5) {
        // Angles run -30°, 30°, 90° … 270°, so with y pointing down there are vertices straight
        // above and below the centre and the hexagon is r·√3 wide.
        val a = Math.toRadians(60.0 * i - 30.0)
        val x = cx + r * cos(a).toFloat()
        val y = cy + r * sin(a).toFloat()
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    p.close()
    return p
}

@Composable
fun HexBackdrop(color: Color, modifier: Modifier = Modifier) {
    val draw = remember(color) { 
        val r = 46f
        val vStep = 71.299995f
        // Equals 46·√3, the hexagon width, so neighbours in a row touch.
        val hStep = 79.672f
        
        // Use a generator block that yields the DrawScope logic internally without being a composable itself
        val blockLogic: DrawScope.() -> Unit = {
            val width = size.width
            val height = size.height
            
            var y = height - 20f
            var row = 0
            while (y > height - r * 6) {
                // Rows start 20 px above the bottom and stop once y passes height − 6r (276 px).
                // That gives four rows: h−20, h−91.3, h−162.6 and h−233.9. On short canvases the
                // loop stops at the top edge instead.
                if (y <= 0f) break

                // Odd rows shift by half a step to interlock with the row below.
                val xStart = if (row % 2 != 0) hStep / 2 else 0f
                var x = xStart
                // One extra step past the width draws the partly visible hexagon at the right
                // edge.
                while (x < width + hStep) {
                    // Fades upward, for example the bottom row (h−20) gets 0.05 + (1 − 20/276)·0.1
                    // ≈ 0.143, and higher rows drop toward 0.05.
                    val alpha = (0.05f + (1f - ((height - y) / (r * 6))) * 0.1f)
                    drawPath(
                        hexPath(x, y, r),
                        color.copy(alpha = alpha),
                        style = Stroke(width = 2f)
                    )
                    x += hStep
                }
                y -= vStep        // вверх
                row++
            }
        }
        blockLogic
    }
    Canvas(modifier.fillMaxSize(), onDraw = draw)
}

/** Фирменный знак G.S.: арка‑подкова + два вертикальных. Все пропорции
 *  относительно размера. */
@Composable
fun GsLogo(color: Color, size: Dp = 34.dp) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        val draw = remember(color) { 
            // The arc is stroked at the mean radius with width rOut − rIn, so the ring covers rIn
            // to rOut. The sweep from 180° through 360° is the upper half.
            val blockLogic: DrawScope.() -> Unit = {
                val c = this.size.minDimension
                val s = c * 0.5f; val cy = c * 0.56f; val rOut = c * 0.34f; val rIn = c * 0.245f; val r = (rOut + rIn) / 2f
                drawArc(
                    color, 180f, 180f, false,
                    topLeft = Offset(s - r, cy - r), size = Size(r * 2, r * 2),
                    style = Stroke(width = rOut - rIn)
                )
                val barW = c * 0.105f
                val barDx = c * 0.295f
                val top = cy - c * 0.02f; val bot = cy + c * 0.16f
                for (sign in listOf(-1f, 1f)) {
                    // For c = 100 the bars are 21 wide, centred at 20.5 and 79.5, and run from y
                    // 54 to 93.
                    val left = s + sign * barDx - barW
                    // A corner radius of barW, half the bar width, makes the ends fully round.
                    drawRoundRect(color, topLeft = Offset(left, top), size = Size(barW * 2, (bot - top) + barW * 2), cornerRadius = CornerRadius(barW, barW))
                }
            }
            blockLogic
        }
        Canvas(Modifier.fillMaxSize(), onDraw = draw)
    }
}
