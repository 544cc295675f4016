/*
 * Renders a full-width column for a lazy list: a section header, a single-line text field bound to
 * the shared filter state, then a spacer. The field reads and writes that state directly, so each
 * keystroke changes the value any list filtering reads on recomposition.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Строка «КАНАЛЫ» со вписываемым фильтром — внутри списка. */
@Composable
internal fun LazyItemScope.ChannelFilterItem(filter: MutableState<String>, accent: Color) {
    Column(Modifier.fillMaxWidth()) {
        MsSectionHeader("КАНАЛЫ", accent)
        // The unfocused border is transparent, so the field shows only its panel fill until
        // focused. On focus the border and cursor take the accent color, and the text color stays
        // the same in both states.
        OutlinedTextField(
            filter.value, { filter.value = it }, singleLine = true,
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = Gs.sSection, vertical = Gs.sHair),
            placeholder = { Text("Фильтр") },
            shape = Gs.shapeCard,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Gs.text, unfocusedTextColor = Gs.text,
                focusedContainerColor = Gs.panel, unfocusedContainerColor = Gs.panel,
                cursorColor = accent,
                focusedBorderColor = accent, unfocusedBorderColor = Color.Transparent,
            ),
        )
        // Leaves a gap between the field and the list items that follow.
        Spacer(Modifier.height(Gs.sHalf))
    }
}
