/*
 * Builds the lobby as one lazy column, plus the label, single-line field and server row that its
 * items share. The address being edited lives in a remembered state seeded from the saved address.
 * LAN rows write to that state and connect, public rows only write to it, and the connect item
 * reads it. Every connect goes through onConnect, which saves the address under the addr key
 * before calling the view model; prettyAddr gives the display form used both for seeding and for
 * row selection.
 */
package ru.brivoro.app.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChannelPrefs
import ru.brivoro.app.core.ConnState
import ru.brivoro.app.core.LanServerUi
import ru.brivoro.app.core.PublicServerUi
import ru.brivoro.app.core.Snapshot
import uniffi.gsmobile.normalizeAddr

/**
 * Лобби: адрес сервера, кнопка подключения, серверы в локальной сети и публичные.
 * Собрано из пунктов Lobby*Item; подключение запоминает адрес в "addr".
 */
@Composable
fun LobbyScreen(snap: Snapshot, vm: GsViewModel, prefs: SharedPreferences, accent: Color) {
    // Seeded once per composition from the saved addr key in display form, or empty when nothing
    // is saved; later edits live only in this state until a connect saves them.
    val addr = remember { mutableStateOf(prefs.getString("addr", null)?.let(::prettyAddr).orEmpty()) }
    // A missing or blank saved nick falls back to the default one.
    val nick = prefs.getString("nick", null)?.takeIf { it.isNotBlank() } ?: GsStrings.defaultNick
    // The address is saved before connecting, so it is stored even if the connection then fails.
    val onConnect: (String, String) -> Unit = { a, n ->
        prefs.edit().putString("addr", a).apply()
        vm.connect(a, n)
    }
    // Keyed on Unit, so the public list is requested once when the lobby enters composition, not
    // on every new snapshot.
    LaunchedEffect(Unit) { vm.fetchPublicServers() }
    val lan = snap.lanServers
    val pub = snap.publicServers
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Gs.sWide),
        verticalArrangement = Arrangement.spacedBy(Gs.sStep),
    ) {
        item { UpdateBanner(accent) }
        item { LobbyHeaderItem(accent)(this) }
        item { LobbyServerLabelItem(accent)(this) }
        item { LobbyAddressFieldItem(addr, accent)(this) }
        item { LobbyConnectButtonItem(snap.conn is ConnState.Connecting, accent, onConnect, addr, nick)(this) }
        item { with(LobbyConnStatusItem(snap, accent)) { Content() } }
        item { with(LobbyDiscoverHeaderItem(accent, vm::discover)) { Content() } }
        // LAN rows are keyed lan:host:port, so Compose keeps per-row state across list updates;
        // all of them share the null content type.
        items(
            lan.size,
            key = LanServerKey({ "lan:" + (it as LanServerUi).host + ":" + it.port }, lan),
            contentType = LanServerContentType(LobbyNullContentType, lan),
        ) { LobbyLanServerItem(lan, accent, addr, onConnect, nick)(this, it) }
        item { with(LobbyPublicServersHeaderItem(accent)) { Content() } }
        // The status row shows only while the public list is empty; once any server arrives, the
        // rows below take its place.
        if (pub.isEmpty()) item { with(PublicServersStatusItem(snap)) { Content() } }
        items(
            pub.size,
            key = PublicServerKey({ _, s -> "pub:" + (s as PublicServerUi).host + ":" + s.port }, pub),
            contentType = PublicServerContentType(pub),
        ) { LobbyPublicServerItem(pub, accent, addr)(this, it) }
    }
}

/** Адрес для показа: нормализованный, без порта по умолчанию. */
fun prettyAddr(addr: String): String {
    // If normalizeAddr throws, the trimmed input is used as is. Then the default port, taken as
    // the text after the last colon of DEFAULT_ADDR, is cut only when it ends the string, so a
    // non-default port stays visible.
    val norm = runCatching { normalizeAddr(addr) }.getOrElse { addr.trim() }
    return norm.removeSuffix(":" + ChannelPrefs.DEFAULT_ADDR.substringAfterLast(':'))
}

/** Подпись поля лобби. */
@Composable
fun LobbyLabel(text: String, accent: Color, modifier: Modifier = Modifier) {
    Text(text, color = accent, fontSize = Gs.textMicro, fontWeight = FontWeight.Bold,
        letterSpacing = 2.sp, modifier = modifier)
}

/** Поле ввода лобби в одну строку; [secret] — пароль. */
@Composable
fun LobbyField(value: String, onValueChange: (String) -> Unit, placeholder: String, accent: Color, secret: Boolean = false) {
    // The field is fixed to one line and full width. secret sets both the password masking and the
    // password keyboard type, and the panel fill stays the same whether focused or not; only the
    // border and cursor take the accent.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(placeholder, color = Gs.textDim) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (secret) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
        shape = Gs.shapeCard,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Gs.text, unfocusedTextColor = Gs.text,
            focusedBorderColor = accent, unfocusedBorderColor = Gs.panelLight,
            focusedContainerColor = Gs.panel, unfocusedContainerColor = Gs.panel, cursorColor = accent,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Строка сервера: имя и адрес слева, [meta] справа; выбранная обведена акцентом. */
@Composable
fun LobbyServerRow(
    name: String, addr: String, meta: String, metaColor: Color,
    isSelected: Boolean, accent: Color, onClick: () -> Unit,
) {
    // Unselected rows still get a 1 dp border, only transparent. Padding comes last, so the
    // background, border and click area all include it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Gs.panel, Gs.shapeCard)
            .border(1.dp, if (isSelected) accent else Color.Transparent, Gs.shapeCard)
            .tvFocusFrame(Gs.shapeCard)
            .clickable(onClick = onClick)
            .padding(horizontal = Gs.sGroup, vertical = Gs.sStep),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name column takes all the width left after meta, and both its lines end in an
        // ellipsis, so long names never push meta off the row.
        Column(Modifier.weight(1f)) {
            Text(name, color = Gs.text, fontSize = Gs.textBody, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(addr, color = Gs.textDim, fontSize = Gs.textSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(meta, color = metaColor, fontSize = Gs.textSmall, fontWeight = FontWeight.Bold)
    }
}
