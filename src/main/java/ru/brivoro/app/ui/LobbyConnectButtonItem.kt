/*
 * Draws the full-width connect button. On click, it hands the normalized address and the nickname
 * to the caller's callback. The address is read from the mutable state at click time. The
 * connecting flag and the nick are fixed vals, so they change only when a new instance is built.
 * While connecting is true, the button dims, ignores clicks and shows a spinner in place of its
 * label.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uniffi.gsmobile.normalizeAddr

internal class LobbyConnectButtonItem(
    private val connecting: Boolean,
    private val accent: Color,
    private val onConnect: (String, String) -> Unit,
    private val addrState: MutableState<String>,
    private val nick: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // While connecting, the background is the accent at alpha 0.5 instead of full opacity. The
        // focus frame is chained after the background, using the same card shape.
        val buttonModifier = Modifier
            .fillMaxWidth()
            .padding(top = Gs.sTight)
            .height(52.dp)
            .background(
                if (connecting) accent.copy(alpha = 0.5f) else accent,
                Gs.shapeCard,
            )
            .tvFocusFrame(Gs.shapeCard)
        // Setting enabled to false while connecting blocks repeated taps from calling onConnect
        // again. The click passes normalizeAddr of the current text, not the raw field value.
        Box(
            modifier = buttonModifier.clickable(
                enabled = !connecting,
                onClick = { onConnect(normalizeAddr(addrState.value), nick) },
            ),
            contentAlignment = Alignment.Center,
        ) {
            // The same flag that disables the click also swaps the label for a 22 dp progress
            // ring, so the two states always match.
            if (connecting) {
                CircularProgressIndicator(
                    Modifier.size(22.dp),
                    color = Gs.extreme,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(
                    "ПОДКЛЮЧИТЬСЯ",
                    color = Gs.extreme,
                    fontSize = Gs.textBody,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp,
                )
            }
        }
    }
}
