package ru.brivoro.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Design tokens — единая шкала спейсинга/радиусов/шрифтов и палитра-по-умолчанию.
 */
object Gs {
    // Палитра.
    val Bg       = Color(0xFF111318)
    /**
     * Bg, Panel, PanelLight and Extreme are the dark surface shades, while Text and TextDim are
     * the two text tones.
     */
    val Panel    = Color(0xFF191C23)
    val PanelLight = Color(0xFF232730)
    val Extreme  = Color(0xFF0B0D12)
    val Khaki    = Color(0xFFB8A86A)
    val Text     = Color(0xFFEEF1F6)
    val TextDim  = Color(0xFFA1A9B8)
    val Red      = Color(0xFFFF4D5E)
    val Green    = Color(0xFF3BF08C)

    // Предустановленные цвета акцента: название → цвет.
    val AccentPresets: List<Pair<String, Color>> = listOf(
        "Оранжевый" to Color(0xFFF2A900),
        "Зелёный" to Color(0xFF46C46E),
        "Бирюза" to Color(0xFF22C1C4),
        "Синий" to Color(0xFF60A5FA),
        "Фиолет" to Color(0xFFA78BFA),
        "Розовый" to Color(0xFFF05BA6),
        "Янтарь" to Color(0xFFF59E0B),
        "Красный" to Color(0xFFF87171),
    )

    // Шкала шрифтов (sp).
    val TextMicro   = 11.sp
    val TextSmall   = 13.sp
    val TextBody    = 15.sp
    val TextTitle   = 17.sp
    val TextHero    = 22.sp
    val TextDisplay = 30.sp

    // Шкала радиусов.
    val RTight = 6.dp
    val RCard  = 10.dp
    val RMsg   = 12.dp
    val RSheet = 20.dp

    /**
     * The shapes are built from the radius scale above, so changing a radius also changes its
     * shape.
     */
    val ShapeTight = RoundedCornerShape(RTight)
    val ShapeCard  = RoundedCornerShape(RCard)
    val ShapeMsg   = RoundedCornerShape(RMsg)
    val ShapeSheet = RoundedCornerShape(RSheet)

    // Шкала спейсинга (dp).
    val SHair    = 2.dp
    val STight   = 4.dp
    val SHalf    = 6.dp
    /**
     * Steps after SHair grow by 2, then 4, then 8 dp (4 → 6 → 8 → 12 → 16 → 24).
     */
    val SStep    = 8.dp
    val SGroup   = 12.dp
    val SSection = 16.dp
    val SWide    = 24.dp
    /**
     * Tappable elements should be at least this size even when their content is smaller.
     */
    val Touch    = 44.dp // мин. тач-таргет

    // Размер аватара в чате.
    val ChatAvatar: Dp = 32.dp
}
