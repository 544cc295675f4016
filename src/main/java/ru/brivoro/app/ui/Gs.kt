package ru.brivoro.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Design tokens — единая шкала спейсинга/радиусов/шрифтов и палитра-по-умолчанию.
 */
object Gs {
    // Палитра.
    val bg       = Color(0xFF111318)
    /**
     * bg, panel, panelLight and extreme are the dark surface shades, while text and textDim are
     * the two text tones.
     */
    val panel    = Color(0xFF191C23)
    val panelLight = Color(0xFF232730)
    val extreme  = Color(0xFF0B0D12)
    val khaki    = Color(0xFFB8A86A)
    val text     = Color(0xFFEEF1F6)
    val textDim  = Color(0xFFA1A9B8)
    val red      = Color(0xFFFF4D5E)
    val green    = Color(0xFF3BF08C)
    val offline  = Color(0xFF6B7280)

    // Предустановленные цвета акцента: название → цвет.
    val accentPresets: List<Pair<String, Color>> = listOf(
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
    val textMicro   = 11.sp
    val textSmall   = 13.sp
    val textBody    = 15.sp
    val textTitle   = 17.sp
    val textHero    = 22.sp
    val textDisplay = 30.sp

    // Шкала радиусов.
    val RTight = 6.dp
    val RCard  = 10.dp
    val RMsg   = 12.dp
    val RSheet = 20.dp

    /**
     * The shapes are built from the radius scale above, so changing a radius also changes its
     * shape.
     */
    val shapeTight = RoundedCornerShape(RTight)
    val shapeCard  = RoundedCornerShape(RCard)
    val shapeMsg   = RoundedCornerShape(RMsg)
    val shapeSheet = RoundedCornerShape(RSheet)

    // Шкала спейсинга (dp).
    val sHair    = 2.dp
    val sTight   = 4.dp
    val sHalf    = 6.dp
    /**
     * Steps after sHair grow by 2, then 4, then 8 dp (4 → 6 → 8 → 12 → 16 → 24).
     */
    val sStep    = 8.dp
    val sGroup   = 12.dp
    val sSection = 16.dp
    val sWide    = 24.dp
    /**
     * Tappable elements should be at least this size even when their content is smaller.
     */
    val touch    = 44.dp // мин. тач-таргет

    // Размер аватара в чате.
    val chatAvatar: Dp = 32.dp

    // Второй рендер строки чата (ChatMessageItemContent).
    val sRow = 10.dp
    val accentSoft = Color(0x2EF2A900)
    val panelAlt = Color(0xFF1E2129)
    val bgDeep = Color(0xFF0C0E13)
    val stroke = 1.dp
    val roleBorder = 1.5.dp
    val shapeSmall = RoundedCornerShape(8.dp)
    val shapePill = RoundedCornerShape(50)
    val textH1 = 28.sp
    val fontBody = textBody
    val chatMsgMaxWidth = 300.dp

    // Поле пина: подсказка; кнопка QR с картинки.
    val pinPlaceholder: @Composable () -> Unit = { Text("Пин из 8 цифр") }
    val qrIconContent: @Composable () -> Unit = { Icon(Icons.Outlined.QrCode2, "QR из картинки", tint = textDim) }
}

/**
 * Рамка фокуса для пульта ТВ: обводка [shape] видна, только пока элемент в фокусе.
 */
fun Modifier.tvFocusFrame(shape: Shape = Gs.shapeCard): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    onFocusChanged { focused = it.hasFocus }
        .border(2.dp, if (focused) Gs.text else Color.Transparent, shape)
}
