package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Общие мелкие элементы экранов: заголовки разделов, разделители.

/** Заголовок раздела списка: мелкий жирный текст акцентом, [padH] — отступ по бокам (dp). */
@Composable
fun MsSectionHeader(text: String, accent: Color, padH: Int = 16) {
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
    Box(Modifier.fillMaxWidth().height(1.dp).background(Gs.panelLight))
}
