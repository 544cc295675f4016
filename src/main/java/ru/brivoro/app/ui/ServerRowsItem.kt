/*
 * Builds the servers section of a lazy list: a header, then one row per server entry with a
 * coloured dot, the name and a status text. The row whose normalized address equals curAddr is
 * shown in bold accent colour and cannot be clicked. Clicking any other row saves its address in
 * preferences, asks the view model to connect with the stored nick, then calls onClose. A row's
 * own interaction source tracks focus so a khaki border can mark it.
 */
package ru.brivoro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.brivoro.app.GsViewModel
import uniffi.gsmobile.normalizeAddr

/**
 * Holds everything one render needs, so the section can be called later as a plain function value.
 */
class ServerRowsItem(
    private val accent: Color,
    private val rows: List<ServerRow>,
    private val curAddr: String,
    private val prefs: SharedPreferences,
    private val vm: GsViewModel,
    private val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
                Column(Modifier.fillMaxWidth()) {
                    MsSectionHeader("СЕРВЕРЫ", accent, 10)
                    Column(Modifier.fillMaxWidth()) {
                        rows.forEach { row ->
                            key(row.addr) {
                                // Only row.addr is normalized here; curAddr is compared as it was
                                // passed in.
                                val isActive = normalizeAddr(row.addr) == curAddr
                                // Remembered inside key(row.addr), so each source stays tied to
                                // its server's address even when rows are reordered.
                                val source = remember { MutableInteractionSource() }
                                val focused by source.collectIsFocusedAsState()
                                // Border comes before clickable and padding, so both the outline
                                // and the click area include the padding.
                                Row(
                                    Modifier.fillMaxWidth()
                                        .border(
                                            if (focused) 2.dp else 0.dp,
                                            if (focused) Gs.khaki else Color.Transparent,
                                            Gs.shapeCard,
                                        )
                                        .clickable(
                                            interactionSource = source,
                                            indication = LocalIndication.current,
                                            enabled = !isActive,
                                        ) {
                                            // The nick is read when the row is clicked, not when
                                            // it is drawn; a missing or blank value falls back to
                                            // GsStrings.defaultNick.
                                            val nick = prefs.getString("nick", null)
                                                ?.takeIf { it.isNotBlank() } ?: GsStrings.defaultNick
                                            // The chosen address is stored under "addr" before
                                            // connecting, and apply() writes it to disk in the
                                            // background.
                                            prefs.edit().putString("addr", row.addr).apply()
                                            vm.connect(row.addr, nick, null)
                                            // The section is closed right after connect is called,
                                            // without waiting for the connection result.
                                            onClose()
                                        }
                                        .padding(
                                            horizontal = Gs.sSection,
                                            vertical = Gs.sGroup,
                                        ),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The dot is green for local servers and uses the accent
                                    // colour otherwise, whatever the ping is.
                                    Box(
                                        Modifier
                                            .size(8.dp)
                                            .background(if (row.local) Gs.green else accent, CircleShape)
                                    )
                                    Spacer(Modifier.width(Gs.sGroup))
                                    Text(
                                        row.name,
                                        color = if (isActive) accent else Gs.text,
                                        fontSize = Gs.textBody,
                                        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(1f),
                                    )
                                    // Ping colour: local servers are green, otherwise by latency in ms
                                    val pingColor = if (row.local) Gs.green
                                    else if (row.status.endsWith("мс")) {
                                        // A status such as "42 мс" gives 42 (green), and "120 мс"
                                        // gives 120 (khaki). Text ending in "мс" that doesn't
                                        // parse, such as "12мс" without the space, falls back to
                                        // 999 and is shown red.
                                        val ms = row.status.removeSuffix(" мс").toIntOrNull() ?: 999
                                        when {
                                            ms < 60 -> Gs.green
                                            ms < 150 -> Gs.khaki
                                            else -> Gs.red
                                        }
                                    } else Gs.textDim
                                    // The status string is shown as given; only its colour is
                                    // derived from it.
                                    Text(
                                        row.status,
                                        color = pingColor,
                                        fontSize = Gs.textSmall,
                                    )
                                }
                                // A divider is added after every row, the last one included.
                                MsRowDivider()
                            }
                        }
                    }
                }
    }
}
