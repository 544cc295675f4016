/*
 * Composable header for the personal-messages section, drawn in the accent colour. As a
 * LazyItemScope extension, it can only be invoked inside a lazy list item.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class DmSectionHeader(
    private val accent: Color,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        MsSectionHeader("ЛИЧНЫЕ СООБЩЕНИЯ", accent)
    }
}
