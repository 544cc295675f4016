/*
 * Top-level screen and the channel view it leads to. MainScreen collects the view model's snapshot
 * on the main thread and derives the accent. It wraps everything in a dark Material theme and the
 * current theme's lexicon, then picks lobby, sign-in or channel view from the connection state and
 * the account. ChannelView keeps its tab, panel and dialog state locally and passes the snapshot,
 * view model and accent to each tab; its dialogs and ChannelEvents are composed after the main
 * column. ServersDialog is a server picker built from the same snapshot lists, and GsToastHost
 * shows timed notices.
 */
package ru.brivoro.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.broadcast.Broadcast
import ru.brivoro.app.core.ChannelUi
import ru.brivoro.app.core.ConnState
import ru.brivoro.app.core.PendingDm
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.UserUi
import uniffi.gsmobile.normalizeAddr

/** Вкладки вида канала. */
enum class MainTab(val title: String) { Channels("Каналы"), Chat("Чат"), Squad("Отряд"), Board("Планшет"), Media("Медиа"), Dms("Личные") }

/**
 * Главный экран: лобби без связи, вход в аккаунт, вид канала на связи и с аккаунтом.
 * Даёт тёмную схему Material из токенов Gs, LocalLexicon темы текущего канала и показывает GsToast.
 */
@Composable
fun MainScreen(vm: GsViewModel, crash: String?) {
    // The snapshot and the other app-wide flows are set from worker threads; their values are
    // taken on the main thread.
    val snap by vm.snapshot.collectAsState(context = Dispatchers.Main)
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("gs", Context.MODE_PRIVATE) }
    // The account accent index, or 0, goes with the current theme through effectiveAccentIdx; an
    // index outside accentPresets falls back to the first preset instead of throwing.
    val accent = Gs.accentPresets.getOrNull(effectiveAccentIdx(snap.accountAccent ?: 0, snap.currentTheme))?.second
        ?: Gs.accentPresets[0].second
    // Runs again on each accent change. For sRGB colours Compose keeps the ARGB int in the top 32
    // bits of Color.value, so the unsigned shift right by 32 leaves that int for Broadcast.
    LaunchedEffect(accent) { Broadcast.accentArgb = accent.value.toLong().let { (it ushr 32).toInt() } }
    // Тёмная схема из токенов Gs: её берут поля, диалоги и кнопки, что не задают свои цвета.
    val colors = darkColorScheme(
        primary = accent, background = Gs.bg, surface = Gs.panel, surfaceVariant = Gs.panelLight,
        onBackground = Gs.text, onSurface = Gs.text, onSurfaceVariant = Gs.textDim, error = Gs.red,
    )
    // Текст экранов остаётся в своём простом стиле, а не в bodyLarge темы.
    val textStyle = LocalTextStyle.current
    MaterialTheme(colorScheme = colors) {
        CompositionLocalProvider(LocalTextStyle provides textStyle, LocalLexicon provides LexiconCache.get(snap.currentTheme)) {
            Box(Modifier.fillMaxSize().background(Gs.bg).safeDrawingPadding()) {
                when {
                    // Reconnecting counts as connected here, so a dropped link keeps the channel
                    // view, whose header shows the reconnect info, instead of falling back to the
                    // lobby.
                    snap.conn !is ConnState.Connected && snap.conn !is ConnState.Reconnecting -> LobbyScreen(snap, vm, prefs, accent)
                    // Сервер только для своих: без аккаунта — вход.
                    snap.accountEmail == null -> AuthGateScreen(snap, vm, accent, onDisconnect = vm::disconnect)
                    else -> ChannelView(snap, vm, prefs, accent, crash)
                }
                // Composed after the screen in the same Box, so the toast is drawn above it at the
                // bottom.
                GsToastHost(Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

/** Вид канала: шапка с сервером и каналом, вкладки; настройки открываются на его месте. */
@Composable
fun ChannelView(snap: Snapshot, vm: GsViewModel, prefs: SharedPreferences, accent: Color, crash: String? = null) {
    // Tab and roster visibility survive recreation through rememberSaveable; the server dialog,
    // user menu and proxy sheet use plain remember and close on recreation.
    var tab by rememberSaveable { mutableStateOf(MainTab.Chat) }
    var servers by remember { mutableStateOf(false) }
    var roster by rememberSaveable { mutableStateOf(true) }
    var userMenu by remember { mutableStateOf<UserUi?>(null) }
    // Opening a DM sets the shared PendingDm value and switches tabs, so the Dms tab can pick the
    // dialog up; userDm does nothing when rosterAcc has no entry for that user.
    val openDm: (Long) -> Unit = { PendingDm.value = it; tab = MainTab.Dms }
    val userDm: (UserUi) -> Unit = { u -> snap.rosterAcc[u.userId]?.let(openDm) }
    var proxy by remember { mutableStateOf<ChannelUi?>(null) }
    val video = rememberChannelStreams(vm)
    // The fullscreen overlay is composed before the landscape check, so it also shows over the
    // landscape tiles.
    video.fullscreenUser?.let { FullscreenStream(it, video.streams, snap, accent, video.volumes, video.muted) { video.fullscreenUser = null } }
    // Альбомная ориентация со стримами — плитки на весь экран.
    if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE && video.streams.isNotEmpty()) {
        // Returning here skips everything below, including settings, the tabs, ChannelEvents and
        // the dialogs, for as long as the device stays landscape with at least one stream.
        return LandscapeStreams(video.streams, snap, accent) { video.fullscreenUser = it }
    }
    // The header uses the channel whose id parentOrSelf gives for the current channel, with -1
    // passed when there is none; with no match the header shows a dash.
    val channel = snap.channels.firstOrNull { it.id == snap.parentOrSelf(snap.currentChannel ?: -1) }
    var settings by rememberSaveable { mutableStateOf(false) }
    // Settings replace the whole view while open; the close callback clears the flag to bring the
    // tabs back.
    if (settings) return SettingsScreen(snap, vm, accent, crash) { settings = false }
    // Диалог из уведомления (PendingDm) открывается во вкладке «Личные».
    LaunchedEffect(Unit) { while (true) { if (PendingDm.value != null) tab = MainTab.Dms; delay(300) } }
    Column(Modifier.fillMaxSize()) {
        UpdateBanner(accent)
        Row(
            Modifier.fillMaxWidth().background(Gs.panel).padding(horizontal = Gs.sGroup, vertical = Gs.sHalf),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).clickable { servers = true }) {
                Text(channel?.name ?: "—", color = Gs.text, fontSize = Gs.textTitle, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(prettyAddr(snap.server), color = Gs.textDim, fontSize = Gs.textMicro, maxLines = 1)
            }
            RosterStack(snap, accent, onClick = { roster = !roster })
            (snap.conn as? ConnState.Reconnecting)?.let {
                Text(it.info, color = Gs.khaki, fontSize = Gs.textMicro, modifier = Modifier.padding(horizontal = Gs.sTight))
            }
            BroadcastButton(accent)
            IconButton(onClick = { settings = true }) {
                Icon(Icons.Outlined.Settings, "Настройки", tint = Gs.textDim)
            }
            IconButton(onClick = { vm.disconnect() }) {
                Icon(Icons.AutoMirrored.Outlined.Logout, "Отключиться", tint = Gs.textDim)
            }
        }
        if (roster) RosterStrip(snap, accent, userDm, { userMenu = it })
        VoiceBar(snap, vm, accent)
        Row(Modifier.fillMaxWidth().background(Gs.extreme)) {
            // Tabs share the row width equally; the selected one is bold and in the accent colour.
            MainTab.entries.forEach { t ->
                Text(
                    t.title,
                    color = if (t == tab) accent else Gs.textDim,
                    fontSize = Gs.textSmall,
                    fontWeight = if (t == tab) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    modifier = Modifier.weight(1f).tvFocusFrame(Gs.shapeTight).clickable { tab = t }.padding(vertical = Gs.sStep),
                )
            }
        }
        // Streams get a fixed 240 dp band above the chat, shown only while the Chat tab is open.
        if (tab == MainTab.Chat) StreamsAboveChat(video.streams, snap, accent, Modifier.fillMaxWidth().height(240.dp)) { video.fullscreenUser = it }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                MainTab.Squad -> SquadTab(snap, vm, accent, userDm, { userMenu = it }, openDm)
                MainTab.Board -> BoardTab(snap, vm, accent)
                MainTab.Chat -> ChatTab(snap, vm, accent)
                MainTab.Media -> MediaTab(snap, vm, accent)
                MainTab.Dms -> DmsTab(snap, vm, accent)
                // Closing the channels panel returns to Chat; a proxy request stores the channel,
                // which opens the proxy sheet below for it.
                MainTab.Channels -> ChannelsPanel(snap, vm, prefs, accent, onClose = { tab = MainTab.Chat }, onProxy = { proxy = it })
                else -> {}
            }
        }
    }
    ChannelEvents(snap, vm, prefs)
    if (servers) ServersDialog(snap, vm, prefs, accent) { servers = false }
    userMenu?.let { RoleAssignDialog(snap, vm, accent, it) { userMenu = null } }
    proxy?.let { ChannelProxySheet(it, snap, vm, accent) { proxy = null } }
}

/** Смена сервера: «СЕРВЕРЫ» из локальной сети и публичного списка. */
@Composable
private fun ServersDialog(snap: Snapshot, vm: GsViewModel, prefs: SharedPreferences, accent: Color, onClose: () -> Unit) {
    // Runs once each time the dialog opens, requesting the public list and LAN discovery; the rows
    // rebuild as the snapshot changes.
    LaunchedEffect(Unit) { vm.fetchPublicServers(); vm.discover() }
    // LAN servers come first and are marked true, public ones false. A public entry reads offline
    // only on an explicit false; otherwise it shows its ping, or an ellipsis while the ping is
    // unknown.
    val rows = snap.lanServers.map { ServerRow(it.name, "${it.host}:${it.port}", "${it.users} в сети", true) } +
        snap.publicServers.map { s ->
            val right = when {
                s.online == false -> "офлайн"
                s.pingMs != null -> "${s.pingMs} мс"
                else -> "…"
            }
            ServerRow(s.name, "${s.host}:${s.port}", right, false)
        }
    // The current server is normalised to compare with the rows; if normalizeAddr throws, the raw
    // string is kept.
    val cur = runCatching { normalizeAddr(snap.server) }.getOrDefault(snap.server)
    Dialog(onDismissRequest = onClose) {
        LazyColumn(Modifier.fillMaxWidth().background(Gs.panel, Gs.shapeSheet).padding(vertical = Gs.sGroup)) {
            item { ServerRowsItem(accent, rows, cur, prefs, vm, onClose)(this) }
        }
    }
}

/** Показ GsToast.notice: держится три секунды или до следующего. */
@Composable
fun GsToastHost(modifier: Modifier = Modifier) {
    val notice by GsToast.notice.collectAsState(context = Dispatchers.Main)
    // With no notice nothing is composed, and any running effect below is cancelled.
    val n = notice ?: return
    // Keyed by the notice id, so a new notice restarts the three-second wait; dismiss gets the id
    // that was waited on.
    LaunchedEffect(n.first) {
        delay(3_000)
        GsToast.dismiss(n.first)
    }
    // The outer padding is a margin from the screen edge; the background sits between it and the
    // inner padding around the text.
    Text(
        n.second,
        color = Gs.text,
        fontSize = Gs.textSmall,
        modifier = modifier.padding(Gs.sWide).background(Gs.panelLight, Gs.shapeCard).padding(Gs.sGroup),
    )
}
