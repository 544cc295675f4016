/*
 * Returns row content for a copy button that passes the outlined copy icon, its label and the
 * accent colour to PinAction.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal fun PinQrCopyButtonContent(accent: Color): @Composable RowScope.() -> Unit = {
    PinAction(Icons.Outlined.ContentCopy, "Пин", accent)
}
