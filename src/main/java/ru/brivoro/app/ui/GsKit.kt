/*
 * Shared building blocks for the screens: stateless composables that style Material text, dialogs,
 * switches and icon buttons with Gs tokens and a caller-given accent, plus plain time and text
 * helpers. Each composable draws only from its arguments and reports taps through the callbacks it
 * is given. sameDay underlies formatTs and dayLabel, which both compare against the device clock
 * in the default time zone.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Общие мелкие элементы экранов: заголовки разделов, разделители.

/** Заголовок раздела списка: мелкий жирный текст акцентом, [padH] — отступ по бокам (dp). */
@Composable
fun MsSectionHeader(text: String, accent: Color, padH: Int = 16) {
    // padH is a plain Int turned into dp here, so callers pass numbers; the vertical padding is
    // fixed.
    Text(
        text,
        color = accent,
        fontSize = Gs.textMicro,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.5.sp,
        modifier = Modifier.fillMaxWidth().padding(horizontal = padH.dp, vertical = Gs.sStep),
    )
}

/** Тонкий разделитель строк списка. */
@Composable
fun MsRowDivider() {
    // A full-width 1 dp box filled with panelLight stands in for a Material divider.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Gs.panelLight))
}

/** Заголовок меню или диалога. */
@Composable
fun GsMenuTitle(text: String, accent: Color) {
    Text(text, color = accent, fontSize = Gs.textTitle, fontWeight = FontWeight.Bold)
}

/** Диалог подтверждения: [confirmLabel] выполняет [onConfirm], «Отмена» закрывает. */
@Composable
fun GsConfirmDialog(
    title: String, message: String, confirmLabel: String,
    onConfirm: () -> Unit, onDismiss: () -> Unit,
) {
    // Tapping outside or going back calls onDismiss, the same callback as the cancel button; only
    // the red confirm button calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Gs.panel,
        title = { Text(title, color = Gs.text, fontSize = Gs.textTitle, fontWeight = FontWeight.Bold) },
        text = { Text(message, color = Gs.textDim, fontSize = Gs.textBody) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel, color = Gs.red, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = Gs.textDim) } },
    )
}

/** Строка-переключатель: заголовок, необязательная подпись и Switch акцентом. */
@Composable
fun GsToggleRow(
    title: String, checked: Boolean, accent: Color,
    subtitle: String? = null, enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Both the whole row and the Switch toggle: the row click sends the negation of checked, the
    // Switch sends its own new value, and enabled = false turns off both.
    Row(
        Modifier.fillMaxWidth().tvFocusFrame(Gs.shapeCard)
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .padding(horizontal = Gs.sGroup, vertical = Gs.sStep),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            // Disabled rows dim only the title; the subtitle is always dim, and a null subtitle
            // adds nothing.
            Text(title, color = if (enabled) Gs.text else Gs.textDim, fontSize = Gs.textBody)
            subtitle?.let { Text(it, color = Gs.textDim, fontSize = Gs.textSmall) }
        }
        Switch(
            checked = checked, onCheckedChange = onCheckedChange, enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = accent, checkedThumbColor = Gs.extreme),
        )
    }
}

/** Круглая кнопка-иконка с фоном [bg]. */
@Composable
fun GsIconButton(
    icon: ImageVector, contentDescription: String, tint: Color,
    bg: Color = Color.Transparent, onClick: () -> Unit,
) {
    // The fill is drawn as a circle within the Gs.touch-sized box, and clickable covers that same
    // box.
    Box(
        Modifier.size(Gs.touch).background(bg, CircleShape).tvFocusFrame(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, tint = tint)
    }
}

/** Значок «воспроизвести» поверх превью видео. */
@Composable
fun PlayBadge() {
    Box(Modifier.size(34.dp).background(Color.Black.copy(alpha = 0.55f), CircleShape), contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.PlayArrow, "Воспроизвести", tint = Color.White)
    }
}

/** Один ли календарный день у двух моментов (мс). */
fun sameDay(a: Long, b: Long): Boolean {
    // Both Calendars use the default time zone; days match only when year and day of year are both
    // equal, so one date in two different years is not the same day.
    val ca = Calendar.getInstance().apply { timeInMillis = a }
    val cb = Calendar.getInstance().apply { timeInMillis = b }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}

/** Время сообщения: «ЧЧ:ММ» сегодня, иначе «дд.ММ ЧЧ:ММ». */
fun formatTs(ts: Long): String {
    // Zero or negative timestamps give an empty string; otherwise today's messages show only the
    // time and older ones the date as well.
    if (ts <= 0) return ""
    val pattern = if (sameDay(ts, System.currentTimeMillis())) "HH:mm" else "dd.MM HH:mm"
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ts))
}

/** Ключи для ленивых списков: [key] элемента, повторы получают «#n», так что ключи не совпадают. */
fun <T> stableKeys(items: List<T>, key: (T) -> String): List<String> {
    // Counts how often each key has been seen so far: keys a, b, a, a become a, b, a#1, a#2, with
    // the first occurrence kept bare and the order unchanged.
    val seen = HashMap<String, Int>()
    return items.map { item ->
        val k = key(item)
        val n = seen.getOrDefault(k, 0)
        seen[k] = n + 1
        if (n == 0) k else "$k#$n"
    }
}

/** Подпись дня в ленте: «Сегодня», «Вчера», иначе «d MMMM» (с годом, если не текущий). */
fun dayLabel(ts: Long): String {
    val now = System.currentTimeMillis()
    return when {
        sameDay(ts, now) -> "Сегодня"
        // Yesterday is the moment exactly 86 400 000 ms before now, compared by calendar day.
        // Other dates use Russian month names and add the year only when it differs from the
        // current one.
        sameDay(ts, now - 86_400_000L) -> "Вчера"
        else -> {
            val thisYear = Calendar.getInstance().get(Calendar.YEAR) ==
                Calendar.getInstance().apply { timeInMillis = ts }.get(Calendar.YEAR)
            SimpleDateFormat(if (thisYear) "d MMMM" else "d MMMM yyyy", Locale("ru")).format(Date(ts))
        }
    }
}

/** Русская форма слова при числе [n]: 1 голос, 2 голоса, 5 голосов. */
fun ruPlural(n: Int, one: String, few: String, many: String): String {
    // For 21, d100 is 21 and d10 is 1, giving one; for 12 the 11..14 check wins and gives many; 3
    // gives few and 0 many. Any negative n gives many, since its remainders are zero or negative.
    val d100 = n % 100
    val d10 = n % 10
    return when {
        d100 in 11..14 -> many
        d10 == 1 -> one
        d10 in 2..4 -> few
        else -> many
    }
}
