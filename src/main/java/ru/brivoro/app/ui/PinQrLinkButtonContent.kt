/*
 * Returns row content for a link button, passing the outlined link icon, its label and the accent
 * colour to PinAction.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal fun PinQrLinkButtonContent(accent: Color): @Composable RowScope.() -> Unit = {
    PinAction(Icons.Outlined.Link, "Ссылка", accent)
}
