/*
 * Builds the channel list panel and a background loop that reacts to core events. `ChannelsPanel`
 * flattens the snapshot into one list of mixed rows: each channel, then its own users, then its
 * rooms each followed by their users, and finally favorite names the server does not list. It
 * renders these in a `LazyColumn` between fixed header and footer items, with dialogs driven by
 * nullable or Boolean state. Password joins and new-channel emblems finish later, in
 * `LaunchedEffect`s that watch the snapshot for the expected result. `ChannelEvents` polls the
 * core every 300 ms, and both parts key preferences by `ChannelPrefs.scope`.
 */
package ru.brivoro.app.ui

import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.Notifications
import ru.brivoro.app.core.ChannelPrefs
import ru.brivoro.app.core.ChannelUi
import ru.brivoro.app.core.ConnState
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Invite
import ru.brivoro.app.core.PendingJoin
import ru.brivoro.app.core.PendingOpenChannel
import ru.brivoro.app.core.RoomUi
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.UserUi
import ru.brivoro.app.core.rememberAvatar
import ru.brivoro.app.core.rememberEmblem

/**
 * Панель каналов: вход по пину и QR, фильтр, каналы сервера с комнатами и людьми, избранные
 * (ChannelPrefs.subs; избранный канал, которого нет в списке сервера, входит по имени), создание
 * канала и комнаты, меню канала, комнаты и человека (админу). [onClose] — после входа,
 * [onProxy] — пункт «Прокси канала».
 */
@Composable
fun ChannelsPanel(
    snap: Snapshot, vm: GsViewModel, prefs: SharedPreferences, accent: Color,
    onClose: () -> Unit, onProxy: (ChannelUi) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from the snapshot and prefs; `favorites` below is keyed on
    // it, so a different scope reloads the favorites set.
    val prefScope = ChannelPrefs.scope(snap, prefs)
    // These holders are passed as `MutableState` into helper actions, which write to them directly
    // instead of through callbacks.
    val filter = remember { mutableStateOf("") }
    val pinInput = remember { mutableStateOf("") }
    val askPassword = remember { mutableStateOf<ChannelUi?>(null) }
    val roomMenu = remember { mutableStateOf<RoomUi?>(null) }
    val hiddenMenu = remember { mutableStateOf<String?>(null) }
    // Read once from `rooms_collapsed`. The non-null default makes `!!` hold when the key is
    // absent, and `toSet` gives a copy separate from the set SharedPreferences returns.
    val collapsed = remember { mutableStateOf(prefs.getStringSet("rooms_collapsed", emptySet())!!.toSet()) }
    var channelMenu by remember { mutableStateOf<ChannelUi?>(null) }
    var userMenu by remember { mutableStateOf<UserUi?>(null) }
    var creating by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    // Loaded from `ChannelPrefs.subs` and kept in state so star toggles redraw at once.
    var favorites by remember(prefScope) { mutableStateOf(ChannelPrefs.subs(prefs, prefScope)) }
    // Flips membership and writes the whole set back immediately. For example, with favorites {a},
    // toggling "b" saves {a, b} and toggling "a" saves {}.
    val onToggleFavorite: (String) -> Unit = { name ->
        favorites = if (name in favorites) favorites - name else favorites + name
        ChannelPrefs.setSubs(prefs, prefScope, favorites)
    }
    // QR с картинки или с камеры: приглашение → вход.
    val onQr: (String?) -> Unit = { text ->
        val join = text?.let(Invite::parse)
        if (join == null) GsToast.show("QR не распознан") else { vm.acceptInvite(join); onClose() }
    }
    // Decoding runs on `Dispatchers.IO` and the result, possibly null, goes to `onQr`, so an
    // unreadable image ends in the "not recognized" toast; a cancelled pick (null uri) does
    // nothing.
    val pickQrImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { onQr(withContext(Dispatchers.IO) { Qr.decode(ctx, uri) }) }
    }
    // Пароль из запроса запоминается, когда вход с ним удался; отказ ядро показывает тостом.
    var tried by remember { mutableStateOf<Pair<ChannelUi, String>?>(null) }
    // Restarts whenever the current channel or the pending attempt changes, so a success is
    // noticed on the first snapshot that shows it.
    LaunchedEffect(snap.currentChannel, tried) {
        // With no pending attempt the effect ends at once.
        val (ch, pw) = tried ?: return@LaunchedEffect
        // Success means the current channel, mapped through `parentOrSelf`, equals the attempted
        // id; -1 stands in when there is no current channel. If the join is refused, `tried` stays
        // set until another attempt replaces it.
        if (snap.parentOrSelf(snap.currentChannel ?: -1) == ch.id) {
            ChannelPrefs.setPassword(prefs, prefScope, ch.name, pw)
            // Clearing `tried` stops this block from saving and closing again on the next channel
            // change.
            tried = null
            onClose()
        }
    }
    // Эмблема нового канала уходит, когда канал появился в списке.
    var newEmblem by remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    // Waits until the snapshot lists the channel just created, then uploads its emblem; if it
    // never appears, the bytes stay pending while the panel is composed.
    LaunchedEffect(snap.channels, newEmblem) {
        val (name, bytes) = newEmblem ?: return@LaunchedEffect
        // Requiring both the same name and ownership by the current user keeps the emblem off a
        // same-named channel that someone else owns.
        snap.channels.firstOrNull { it.name == name && it.owner == snap.myUser }?.let {
            vm.uploadEmblem(it.id, bytes)
            newEmblem = null
        }
    }

    // The first channel in the server list is treated as the lobby; this is null when the list is
    // empty.
    val lobby = snap.channels.firstOrNull()?.id
    val f = filter.value
    // Rows are `ChannelUi`, `RoomUi`, `UserUi` or `String` (a favorite the server does not list);
    // the item lambda below dispatches on these types.
    val rows = buildList<Any?> {
        // Sort key: 0 for the lobby, 1 for favorites, 2 for the rest. `sortedBy` is stable, so
        // server order holds within each group, for example [lobby, x, fav] becomes [lobby, fav,
        // x].
        for (ch in snap.channels.sortedBy { if (it.id == lobby) 0 else if (it.name in favorites) 1 else 2 }) {
            // Rooms pass `ChannelRoomFilter` and `RoomNameFilter`, then are ordered by
            // `RoomVoiceOrder` with ties broken by `RoomNameOrder`.
            val rooms = snap.rooms.filter(ChannelRoomFilter(ch)).filter(RoomNameFilter(ch, filter))
                .sortedWith(compareBy(RoomVoiceOrder, RoomNameOrder))
            // With a non-blank filter, a channel is dropped only when its name lacks the text
            // (case ignored) and none of its rooms survived the filter. Filter "gam" keeps channel
            // "Games" even with no matching rooms.
            if (f.isNotBlank() && !ch.name.contains(f, ignoreCase = true) && rooms.isEmpty()) continue
            add(ch)
            // A collapsed channel keeps its own row but loses its users and rooms.
            if (ch.id.toString() in collapsed.value) continue
            // Users sitting directly in the channel come before its rooms.
            addAll(snap.users.filter { it.channelId == ch.id })
            rooms.forEach { r -> add(r); addAll(snap.users.filter { it.channelId == r.id }) }
        }
        // Favorites that match no channel name become `String` rows at the end, filtered the same
        // way and sorted alphabetically.
        favorites.filter { n -> snap.channels.none { it.name == n } && (f.isBlank() || n.contains(f, ignoreCase = true)) }
            .sorted().forEach { add(it) }
    }
    // Type prefixes keep keys unique across row kinds, so channel 5 is "c5" and room 5 is "r5";
    // hidden favorites become "h" plus the name.
    val key: (Any?) -> Any = {
        when (it) {
            is ChannelUi -> "c" + it.id
            is RoomUi -> "r" + it.id
            is UserUi -> "u" + it.userId
            else -> "h$it"
        }
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // The header items are fixed and sit outside `rows`, so they never take part in filtering.
        item { ChannelsPinItem(accent, pinInput, pickQrImage, vm, onClose) }
        item {
            // This only raises `scanning`; the scanner dialog is shown at the end of the function.
            TextButton(onClick = { scanning = true }, modifier = Modifier.padding(horizontal = Gs.sStep)) {
                Icon(Icons.Outlined.QrCodeScanner, null, tint = accent)
                Spacer(Modifier.width(Gs.sStep))
                Text("СКАНИРОВАТЬ QR", color = accent, fontWeight = FontWeight.Bold, fontSize = Gs.textSmall)
            }
        }
        // The filter field writes to `filter`, and the next recomposition rebuilds `rows`.
        item { ChannelFilterItem(filter, accent) }
        // One lazy item per row; keys and content types come from the helper objects built over
        // `rows`.
        items(rows.size, key = ChannelsPanelItemKey(key, rows),
            contentType = ChannelsPanelItemContentType(ChannelsPanelNullContentType, rows)) { i ->
            when (val it = rows[i]) {
                is ChannelUi -> ChannelRow(
                    it, snap, accent, it.name in favorites, it.id.toString() in collapsed.value,
                    ChannelJoinAction(it, snap, prefs, prefScope, vm, onClose, askPassword),
                    ChannelCollapseAction(it, collapsed, prefs),
                    ChannelFavoriteAction(onToggleFavorite, it),
                    ChannelMenuAction({ ch -> channelMenu = ch }, it),
                )
                is RoomUi -> RoomRow(it, snap, accent, RoomJoinAction(it, snap, vm, onClose), RoomMenuAction(it, roomMenu))
                is UserUi -> UserRow(it, snap, accent, (if (snap.rooms.any { r -> r.id == it.channelId }) 68 else 44).dp,
                    if (snap.isAdmin && it.userId != snap.myUser) ({ userMenu = it }) else null)
                is String -> HiddenRow(it, ChannelNameJoinAction(vm, it, prefs, prefScope, onClose), HiddenMenuAction(it, hiddenMenu))
            }
        }
        // The footer item only raises `creating`; `CreateDialog` is shown after the list.
        item {
            TextButton(onClick = { creating = true }, modifier = Modifier.padding(Gs.sStep)) {
                Icon(Icons.Outlined.Add, null, tint = accent)
                Spacer(Modifier.width(Gs.sStep))
                Text("СОЗДАТЬ", color = accent, fontWeight = FontWeight.Bold)
            }
        }
    }

    // On confirm, the dialog closes, the attempt is recorded in `tried`, and then the join is
    // sent. The effect above saves the password only if the join lands.
    askPassword.value?.let { ch ->
        PasswordDialog(ch, accent, onDismiss = { askPassword.value = null }) { pw ->
            askPassword.value = null
            tried = ch to pw
            vm.joinChannel(ch.id, pw)
        }
    }
    // `CreateDialog` hands a new channel's emblem back through `newEmblem`, and the effect above
    // uploads it once the channel exists.
    if (creating) CreateDialog(snap, vm, prefs, prefScope, accent, { newEmblem = it }) { creating = false }
    channelMenu?.let { ch ->
        ChannelMenu(ch, snap, vm, prefs, prefScope, accent, onProxy) { channelMenu = null }
    }
    // `RoomMenu` re-reads the room from the snapshot, so the stale value held here is only a
    // fallback.
    roomMenu.value?.let { RoomMenu(it, snap, vm, accent) { roomMenu.value = null } }
    userMenu?.let { UserMenu(it, vm, accent) { userMenu = null } }
    // Both items clear the menu before acting, so the dialog closes even if the action recomposes
    // the list.
    hiddenMenu.value?.let { name ->
        MenuDialog(name, accent, { hiddenMenu.value = null }) {
            // `ChannelNameJoinAction` returns a callable, so `()` runs the join by name here;
            // `onClose` follows a successful join.
            MenuItem("Войти") { hiddenMenu.value = null; ChannelNameJoinAction(vm, name, prefs, prefScope, onClose)() }
            MenuItem("Убрать из избранного") { hiddenMenu.value = null; onToggleFavorite(name) }
        }
    }
    // The scanner closes before the text is handled, so the invite join and `onClose` run with the
    // dialog already gone.
    if (scanning) QrScanDialog(onFound = { scanning = false; onQr(it) }, onDismiss = { scanning = false })
}

/**
 * Разовые ответы ядра (отказ во входе, вход по пину, канал переименован или удалён) — тостом;
 * приглашение из сообщения (PendingJoin) и канал из уведомления (PendingOpenChannel) — входом;
 * последний канал сервера (не лобби) запоминается для входа после переподключения.
 */
@Composable
fun ChannelEvents(snap: Snapshot, vm: GsViewModel, prefs: SharedPreferences) {
    // The loop below starts once, so `rememberUpdatedState` lets it read the newest snapshot on
    // each tick without restarting.
    val latest by rememberUpdatedState(snap)
    // Keyed on Unit: one loop for as long as `ChannelEvents` stays in composition, cancelled when
    // it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            val core = CoreBridge.get()
            val s = latest
            // The scope is recomputed every tick from the latest snapshot, so renames and removals
            // touch the prefs of the current scope.
            val scope = ChannelPrefs.scope(s, prefs)
            // Each non-null result from the core becomes a toast.
            core.takeJoinDenied()?.let { GsToast.show(it) }
            core.takePinJoined()?.let { GsToast.show("Вход по пину: «$it»") }
            // A rename needs at least two elements, destructured as old and new names; any extra
            // elements are ignored. The stored password moves to the new name, and so does the
            // last channel if it was the old one.
            core.takeChannelRenamed()?.takeIf { it.size >= 2 }?.let { (old, new) ->
                ChannelPrefs.renamePassword(prefs, scope, old, new)
                if (ChannelPrefs.lastChannel(prefs, scope) == old) ChannelPrefs.setLastChannel(prefs, scope, new)
                GsToast.show("Канал «$old» теперь «$new»")
            }
            core.takeChannelGone()?.let {
                // The remembered last channel is cleared only when it named the channel that is
                // gone.
                if (ChannelPrefs.lastChannel(prefs, scope) == it) ChannelPrefs.setLastChannel(prefs, scope, null)
                GsToast.show("Канала «$it» больше нет")
            }
            val join = PendingJoin.value
            // A pending invite is handled only while connected, and not before
            // `PendingJoin.notBeforeMs`.
            if (s.conn is ConnState.Connected && join != null && System.currentTimeMillis() >= PendingJoin.notBeforeMs) {
                // Both server strings go through `ChannelPrefs.norm` before comparing; a null or
                // empty target means the invite is for the current server.
                val there = join.server?.let { ChannelPrefs.norm(it) }
                if (there.isNullOrEmpty() || there == ChannelPrefs.norm(s.server)) {
                    // Clearing before accepting keeps the next tick from sending the same invite
                    // again.
                    PendingJoin.value = null
                    vm.acceptInvite(join)
                } else {
                    // Приглашение на другой сервер: подключение; вход — когда он ответит.
                    PendingJoin.notBeforeMs = System.currentTimeMillis() + 1_000
                    prefs.edit().putString("addr", there).apply()
                    // The saved nickname is used if it is not blank; otherwise
                    // `GsStrings.defaultNick`.
                    vm.connect(there, prefs.getString("nick", null)?.takeIf { it.isNotBlank() } ?: GsStrings.defaultNick)
                }
            }
            val open = PendingOpenChannel.value
            if (s.conn is ConnState.Connected && open != null) {
                // Cleared first so the request is handled once. The join is skipped when the
                // current channel, mapped through `parentOrSelf`, already has that name.
                PendingOpenChannel.value = null
                val here = s.channels.firstOrNull { it.id == s.parentOrSelf(s.currentChannel ?: -1) }
                // The empty `onClose` lambda suits this loop, which has no panel to close.
                if (here?.name != open) ChannelNameJoinAction(vm, open, prefs, scope) {}()
            }
            // The 300 ms poll interval sets how late toasts and pending joins can appear.
            delay(300)
        }
    }
    // The current channel, mapped through `parentOrSelf`; null when there is none or its id is not
    // in the list.
    val currentChannel = snap.channels.firstOrNull { it.id == snap.parentOrSelf(snap.currentChannel ?: -1) }
    // Runs again when the channel name or the server changes, so a rename or reconnect is recorded
    // too.
    LaunchedEffect(currentChannel?.name, snap.server) {
        // The first channel in the list is never stored. A non-null `currentChannel` implies the
        // list is non-empty, so `first()` has an element.
        if (currentChannel != null && currentChannel.id != snap.channels.first().id)
            ChannelPrefs.setLastChannel(prefs, ChannelPrefs.scope(snap, prefs), currentChannel.name)
    }
}

/** Строка канала: эмблема или значок темы, имя, замок, число людей; свернуть, избранное, меню. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChannelRow(
    ch: ChannelUi, snap: Snapshot, accent: Color, favorite: Boolean, collapsed: Boolean,
    onJoin: () -> Unit, onCollapse: () -> Unit, onFavorite: () -> Unit, onMenu: () -> Unit,
) {
    // A channel counts as current when the current id, mapped through `parentOrSelf`, equals it;
    // this highlights its name.
    val here = snap.parentOrSelf(snap.currentChannel ?: -1) == ch.id
    Row(
        Modifier.fillMaxWidth().tvFocusFrame(Gs.shapeCard).combinedClickable(onClick = onJoin, onLongClick = onMenu)
            .padding(start = Gs.sSection),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The emblem is requested only when the channel reports one; its version is passed along
        // with the id.
        val emblem = if (ch.hasEmblem) rememberEmblem(ch.id, ch.emblemVer) else null
        // Channels missing from `channelThemes` use theme 0.
        val icon = themeIconRes(snap.channelThemes[ch.id] ?: 0)
        // The emblem wins over the theme icon. With neither, no image is drawn but the spacer
        // still is.
        when {
            emblem != null -> Image(emblem, "Эмблема", Modifier.size(28.dp).clip(Gs.shapeTight), contentScale = ContentScale.Crop)
            icon != null -> Image(painterResource(icon), null, Modifier.size(28.dp).clip(Gs.shapeTight))
        }
        Spacer(Modifier.width(Gs.sGroup))
        Text(ch.name, color = if (here) accent else Gs.text, fontSize = Gs.textBody,
            fontWeight = if (here) FontWeight.Bold else FontWeight.SemiBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (ch.hasPassword) Icon(Icons.Outlined.Lock, "С паролем", Modifier.size(16.dp), tint = Gs.textDim)
        // The count is hidden at zero.
        if (ch.userCount > 0) Text("${ch.userCount}", color = Gs.textDim, fontSize = Gs.textSmall,
            modifier = Modifier.padding(start = Gs.sTight))
        // The collapse button appears only when some room has this channel as parent.
        if (snap.rooms.any { it.parent == ch.id }) IconButton(onClick = onCollapse) {
            Icon(if (collapsed) Icons.Outlined.ExpandMore else Icons.Outlined.ExpandLess,
                if (collapsed) "Развернуть" else "Свернуть", tint = Gs.textDim)
        }
        IconButton(onClick = onFavorite) {
            Icon(if (favorite) Icons.Outlined.Star else Icons.Outlined.StarBorder,
                if (favorite) "Убрать из избранного" else "В избранное", tint = if (favorite) accent else Gs.textDim)
        }
        IconButton(onClick = onMenu) { Icon(Icons.Outlined.MoreVert, "Меню «${ch.name}»", tint = Gs.textDim) }
    }
}

/** Строка комнаты под каналом: голосовая или текстовая, временная, число людей, меню. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RoomRow(room: RoomUi, snap: Snapshot, accent: Color, onJoin: () -> Unit, onMenu: () -> Unit) {
    // Unlike channels, a room is highlighted only when it is itself the current id.
    val here = room.id == snap.currentChannel
    Row(
        Modifier.fillMaxWidth().tvFocusFrame(Gs.shapeCard).combinedClickable(onClick = onJoin, onLongClick = onMenu)
            .padding(start = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (room.voice) Icons.Outlined.Mic else Icons.Outlined.ChatBubbleOutline,
            if (room.voice) "Голосовая" else "Текстовая", Modifier.size(18.dp), tint = if (here) accent else Gs.textDim)
        Spacer(Modifier.width(Gs.sStep))
        Text(room.name, color = if (here) accent else Gs.text, fontSize = Gs.textBody, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (room.temp) Icon(Icons.Outlined.Timer, "Временная", Modifier.size(16.dp), tint = Gs.textDim)
        if (room.userCount > 0) Text("${room.userCount}", color = Gs.textDim, fontSize = Gs.textSmall,
            modifier = Modifier.padding(start = Gs.sTight))
        IconButton(onClick = onMenu) { Icon(Icons.Outlined.MoreVert, "Меню «${room.name}»", tint = Gs.textDim) }
    }
}

/** Человек в канале или комнате; [onClick] — меню модерации (только админу). */
@Composable
private fun UserRow(u: UserUi, snap: Snapshot, accent: Color, indent: Dp, onClick: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = indent, end = Gs.sSection, top = Gs.sTight, bottom = Gs.sTight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val ava = if (u.hasAvatar) rememberAvatar(u.userId, u.avatarVer) else null
        if (ava != null) Image(ava, null, Modifier.size(22.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        else Icon(Icons.Outlined.Person, null, Modifier.size(22.dp), tint = Gs.textDim)
        Spacer(Modifier.width(Gs.sStep))
        // The current user's own nickname is drawn in the accent colour.
        Text(u.nickname, color = if (u.userId == snap.myUser) accent else Gs.text, fontSize = Gs.textSmall,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (u.speaking) Icon(Icons.Outlined.GraphicEq, "В эфире", Modifier.size(16.dp), tint = accent)
        // A server mute takes precedence over a self mute in both the label and the red tint.
        if (u.muted || u.serverMuted) Icon(Icons.Outlined.MicOff, if (u.serverMuted) "Заглушён" else "Без микрофона",
            Modifier.size(16.dp), tint = if (u.serverMuted) Gs.red else Gs.textDim)
    }
}

/** Избранный канал, которого нет в списке сервера: вход по имени. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HiddenRow(name: String, onJoin: () -> Unit, onMenu: () -> Unit) {
    // Tap joins by name; long press or the trailing button opens the hidden-favorite menu.
    Row(
        Modifier.fillMaxWidth().tvFocusFrame(Gs.shapeCard).combinedClickable(onClick = onJoin, onLongClick = onMenu)
            .padding(start = Gs.sSection),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.VisibilityOff, "Нет в списке", Modifier.size(20.dp), tint = Gs.textDim)
        Spacer(Modifier.width(Gs.sGroup))
        Text(name, color = Gs.textDim, fontSize = Gs.textBody, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
        IconButton(onClick = onMenu) { Icon(Icons.Outlined.MoreVert, "Меню «$name»", tint = Gs.textDim) }
    }
}

/** Меню: заголовок и пункты, «Закрыть». */
@Composable
private fun MenuDialog(title: String, accent: Color, onDismiss: () -> Unit, items: @Composable () -> Unit) {
    // The single "Close" button only dismisses; items scroll when they overflow.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть", color = Gs.textDim) } },
        title = { GsMenuTitle(title, accent) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { items() } },
        containerColor = Gs.panel,
    )
}

/**
 * A plain clickable text line; `danger` turns it red for destructive actions.
 */
@Composable
private fun MenuItem(label: String, danger: Boolean = false, onClick: () -> Unit) {
    Text(label, color = if (danger) Gs.red else Gs.text, fontSize = Gs.textBody,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = Gs.sGroup))
}

/** Запрос пароля канала. */
@Composable
private fun PasswordDialog(ch: ChannelUi, accent: Color, onDismiss: () -> Unit, onJoin: (String) -> Unit) {
    // The password is local to the dialog and reset each time it opens. "Enter" stays disabled
    // while it is empty.
    var pw by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { GsMenuTitle("Пароль канала «${ch.name}»", accent) },
        text = { LobbyField(pw, { pw = it }, "Пароль", accent, secret = true) },
        confirmButton = { TextButton(onClick = { onJoin(pw) }, enabled = pw.isNotEmpty()) { Text("Войти", color = accent) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = Gs.textDim) } },
        containerColor = Gs.panel,
    )
}

/** Выбор темы канала: значок и название. */
@Composable
private fun ThemeList(selected: Int, accent: Color, onPick: (Int) -> Unit) {
    Column {
        // Every entry of `ALL_THEMES` is listed; the selected one gets a 15%-alpha accent
        // background, and its name comes from `LexiconCache`.
        ALL_THEMES.forEach { t ->
            Row(
                Modifier.fillMaxWidth().clip(Gs.shapeTight)
                    .background(if (t == selected) accent.copy(alpha = 0.15f) else Color.Transparent)
                    .clickable { onPick(t) }.padding(Gs.sTight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                themeIconRes(t)?.let { Image(painterResource(it), null, Modifier.size(24.dp)) }
                Spacer(Modifier.width(Gs.sStep))
                Text(LexiconCache.get(t).themeName, color = if (t == selected) accent else Gs.text, fontSize = Gs.textSmall)
            }
        }
    }
}

/** Срок временной комнаты, минуты. */
@Composable
private fun TtlRow(ttl: Int, accent: Color, onPick: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(Gs.sTight)) {
        // Four presets in minutes: 30, 60, 180 and 1440 (24 h). A `ttl` outside this list leaves
        // no chip highlighted.
        listOf(30 to "30 мин", 60 to "1 ч", 180 to "3 ч", 1440 to "сутки").forEach { (m, label) ->
            Text(label, color = if (m == ttl) Gs.extreme else Gs.text, fontSize = Gs.textSmall,
                modifier = Modifier.clip(Gs.shapeTight).background(if (m == ttl) accent else Gs.panelLight)
                    .clickable { onPick(m) }.padding(horizontal = Gs.sStep, vertical = Gs.sTight))
        }
    }
}

/** Создание канала (название, тема, пароль, эмблема) или комнаты текущего канала (голос, срок). */
@Composable
private fun CreateDialog(
    snap: Snapshot, vm: GsViewModel, prefs: SharedPreferences, prefScope: String, accent: Color,
    onEmblem: (Pair<String, ByteArray>) -> Unit, onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as `MutableState` because `CreateDialogTitle` reads the same holder as the mode chips
    // below.
    val roomMode = remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var theme by remember { mutableIntStateOf(0) }
    // Starts from the default for theme 0 and is reset on every theme pick (see `ThemeList`
    // below); the user can still toggle it afterwards.
    var locked by remember { mutableStateOf(themePrivateDefault(0)) }
    var password by remember { mutableStateOf("") }
    val emblem = remember { mutableStateOf<ByteArray?>(null) }
    var voice by remember { mutableStateOf(true) }
    var temp by remember { mutableStateOf(false) }
    // The room lifetime defaults to 60 minutes.
    var ttl by remember { mutableIntStateOf(60) }
    // `ChannelsPanelPickEmblem` fills `emblem` from the chosen image in a coroutine; cancelling
    // the picker leaves it unchanged.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { ChannelsPanelPickEmblem(ctx, uri, emblem).pick() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { CreateDialogTitle(accent, roomMode)() },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Row(horizontalArrangement = Arrangement.spacedBy(Gs.sStep)) {
                    listOf(false to "Канал", true to "Комната").forEach { (room, label) ->
                        Text(label, color = if (roomMode.value == room) Gs.extreme else Gs.text, fontSize = Gs.textSmall,
                            modifier = Modifier.clip(Gs.shapeTight).background(if (roomMode.value == room) accent else Gs.panelLight)
                                .clickable { roomMode.value = room }.padding(horizontal = Gs.sGroup, vertical = Gs.sTight))
                    }
                }
                Spacer(Modifier.size(Gs.sStep))
                LobbyField(name, { name = it }, "Название", accent)
                if (roomMode.value) {
                    GsToggleRow("Голосовая", voice, accent) { voice = it }
                    GsToggleRow("Временная", temp, accent) { temp = it }
                    if (temp) TtlRow(ttl, accent) { ttl = it }
                } else {
                    Spacer(Modifier.size(Gs.sStep))
                    // Picking a theme also resets `locked` to that theme's default, overriding an
                    // earlier manual toggle.
                    ThemeList(theme, accent) { theme = it; locked = themePrivateDefault(it) }
                    GsToggleRow("С паролем", locked, accent) { locked = it }
                    if (locked) LobbyField(password, { password = it }, "Пароль", accent, secret = true)
                    // Only the emblem bytes are kept here; the upload waits until the channel
                    // exists.
                    TextButton(onClick = { pick.launch("image/*") }) {
                        Text(if (emblem.value == null) "Выбрать эмблему" else "Эмблема выбрана", color = accent)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = name.isNotBlank(), onClick = {
                val n = name.trim()
                if (roomMode.value) vm.createRoom(snap.parentOrSelf(snap.currentChannel ?: -1), n, voice, temp, ttl)
                else {
                    // A password is sent only when the lock is on and the field is non-empty;
                    // otherwise null.
                    val pw = password.takeIf { locked && it.isNotEmpty() }
                    vm.createChannel(n, pw, theme)
                    // Saved under the trimmed name in the current scope, the same name the channel
                    // is created with.
                    if (pw != null) ChannelPrefs.setPassword(prefs, prefScope, n, pw)
                    // The panel uploads this once the new channel shows up in `snap.channels`.
                    emblem.value?.let { onEmblem(n to it) }
                }
                onDismiss()
            }) { Text("Создать", color = accent) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = Gs.textDim) } },
        containerColor = Gs.panel,
    )
}

/** Меню канала: пин и QR, участники, прокси; владельцу или админу — имя, тема, эмблема, удаление; выход. */
@Composable
private fun ChannelMenu(
    ch: ChannelUi, snap: Snapshot, vm: GsViewModel, prefs: SharedPreferences, prefScope: String, accent: Color,
    onProxy: (ChannelUi) -> Unit, onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty `sub` shows the main menu; every other value replaces it with one sub-dialog.
    var sub by remember { mutableStateOf("") }
    // `pickEmblemUpload` writes its outcome text here, and the toast shows it after the upload
    // call returns.
    val note = remember { mutableStateOf("") }
    val pickEmblem = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickEmblemUpload(vm, ch, ctx, uri, note); GsToast.show(note.value) }
    }
    // An owner can manage only when the channel reports one; with a null owner, only an admin can.
    val manage = snap.isAdmin || (ch.owner != null && ch.owner == snap.myUser)
    val here = snap.parentOrSelf(snap.currentChannel ?: -1) == ch.id
    when (sub) {
        "pin" -> PinQrDialog(ch, snap, vm, prettyAddr(snap.server), accent, onDismiss)
        "members" -> {
            // Members are requested on opening; the list reads `channelMembers` and stays empty
            // until the reply lands in the snapshot.
            LaunchedEffect(ch.id) { vm.requestChannelMembers(ch.id) }
            MenuDialog(LocalLexicon.current.membersTitle, accent, onDismiss) {
                snap.channelMembers[ch.id].orEmpty().forEach { m ->
                    Row(Modifier.fillMaxWidth().padding(vertical = Gs.sTight)) {
                        Text(m.nick, color = Gs.text, fontSize = Gs.textBody, modifier = Modifier.weight(1f))
                        Text(if (m.online) "в сети" else "не в сети", color = if (m.online) accent else Gs.textDim,
                            fontSize = Gs.textSmall)
                    }
                }
            }
        }
        "rename" -> {
            // The field starts from the current name. "Save" needs a non-blank trimmed name
            // different from it.
            var name by remember { mutableStateOf(ch.name) }
            AlertDialog(
                onDismissRequest = onDismiss,
                title = { GsMenuTitle("Переименовать канал", accent) },
                text = { LobbyField(name, { name = it }, "Название", accent) },
                confirmButton = {
                    TextButton(enabled = name.isNotBlank() && name.trim() != ch.name, onClick = {
                        vm.renameChannel(ch.id, name.trim()); onDismiss()
                    }) { Text("Сохранить", color = accent) }
                },
                dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена", color = Gs.textDim) } },
                containerColor = Gs.panel,
            )
        }
        "theme" -> MenuDialog("Тема канала", accent, onDismiss) {
            // A theme pick applies at once and closes the menu.
            ThemeList(snap.channelThemes[ch.id] ?: 0, accent) { vm.setChannelTheme(ch.id, it); onDismiss() }
        }
        "delete" -> GsConfirmDialog("Удалить канал «${ch.name}»?", "Комнаты и переписка канала пропадут у всех.",
            "Удалить", { vm.deleteChannel(ch.id); onDismiss() }, { sub = "" })
        else -> MenuDialog(ch.name, accent, onDismiss) {
            MenuItem("Пин и QR-приглашение") { sub = "pin" }
            MenuItem(LocalLexicon.current.membersTitle) { sub = "members" }
            // Ядро даёт прокси только текущего канала (snapshot.channelProxy).
            if (here) MenuItem("Прокси канала") { onDismiss(); onProxy(ch) }
            // The label reflects the mute state stored by channel name at the time the menu
            // composes.
            MenuItem(if (Notifications.isMuted(ctx, ch.name)) "Включить уведомления" else "Заглушить уведомления") {
                Notifications.toggleMuted(ctx, ch.name); onDismiss()
            }
            if (manage) {
                MenuItem("Переименовать") { sub = "rename" }
                MenuItem("Тема") { sub = "theme" }
                MenuItem("Эмблема") { pickEmblem.launch("image/*") }
                if (ch.hasEmblem) MenuItem("Убрать эмблему") { vm.removeEmblem(ch.id); onDismiss() }
            }
            // Leaving is offered only while inside this channel, and never for the first channel
            // in the list.
            if (here && ch.id != snap.channels.firstOrNull()?.id) MenuItem("Покинуть канал") {
                vm.leaveChannel(ch.id)
                // Clears the remembered last channel, the value `ChannelEvents` records for
                // re-entry after reconnecting.
                ChannelPrefs.setLastChannel(prefs, prefScope, null)
                onDismiss()
            }
            if (manage) MenuItem("Удалить канал", danger = true) { sub = "delete" }
        }
    }
}

/** Меню комнаты: владельцу комнаты или канала и админу — голос, срок жизни, удаление. */
@Composable
private fun RoomMenu(room: RoomUi, snap: Snapshot, vm: GsViewModel, accent: Color, onDismiss: () -> Unit) {
    // The live copy from the snapshot keeps the toggles in step with the server; the passed room
    // is used if it has vanished.
    val r = snap.rooms.firstOrNull { it.id == room.id } ?: room
    // Management rights go to an admin, the room's owner account, or the owner of the parent
    // channel.
    val manage = snap.isAdmin || (snap.myAcc != null && r.ownerAcc == snap.myAcc) ||
        snap.channels.any { it.id == r.parent && it.owner != null && it.owner == snap.myUser }
    var confirm by remember { mutableStateOf(false) }
    // The lifetime starts at 60 minutes and is not read from the room.
    var ttl by remember { mutableIntStateOf(60) }
    // The confirmation replaces the menu; `return` skips drawing the menu behind it.
    if (confirm) {
        GsConfirmDialog("Удалить комнату «${r.name}»?", "Кто в ней сидит, вернётся в канал.", "Удалить",
            { vm.deleteRoom(r.id); onDismiss() }, { confirm = false })
        return
    }
    MenuDialog(r.name, accent, onDismiss) {
        if (!manage) Text("Комнатой управляет её владелец.", color = Gs.textDim, fontSize = Gs.textSmall)
        else {
            GsToggleRow("Голосовая", r.voice, accent) { vm.setRoomVoice(r.id, it) }
            // Turning "temporary" on sends the `ttl` currently chosen here.
            GsToggleRow("Временная", r.temp, accent) { vm.setRoomLife(r.id, it, ttl) }
            // A preset tap updates the local value and resends the room as temporary with the new
            // lifetime.
            if (r.temp) TtlRow(ttl, accent) { ttl = it; vm.setRoomLife(r.id, true, it) }
            MenuItem("Удалить комнату", danger = true) { confirm = true }
        }
    }
}

/** Модерация (админ): выгнать, забанить, заглушить на сервере. */
@Composable
private fun UserMenu(u: UserUi, vm: GsViewModel, accent: Color, onDismiss: () -> Unit) {
    MenuDialog(u.nickname, accent, onDismiss) {
        // Sends the opposite of the current server mute, then closes; each item here closes after
        // acting.
        MenuItem(if (u.serverMuted) "Вернуть голос" else "Заглушить") { vm.serverMute(u.userId, !u.serverMuted); onDismiss() }
        MenuItem("Выгнать", danger = true) { vm.kickUser(u.userId); onDismiss() }
        MenuItem("Забанить", danger = true) { vm.banUser(u.userId); onDismiss() }
    }
}
