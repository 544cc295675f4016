/*
 * Renders the direct-message screens: a list of conversation partners and, for a chosen partner, a
 * header, a message feed and an input row for text and photos. DmsTab keeps the selected peer in
 * saveable state and shows either DmPeerList or PmScreen. It also polls PendingDm so that outside
 * code can open a conversation. PmScreen works out seenTs once per peer from the snapshot's unread
 * count and passes it to DmFeed, which shows newer incoming lines in bold. While DmFeed is shown
 * it tells the core which conversation is active through enterDm, and it clears that focus when
 * the process stops or the feed leaves composition. Feed lines are grouped into runs by author and
 * five-minute gaps. Photos are loaded on the IO dispatcher and kept in a cache shared by the whole
 * process.
 */
package ru.brivoro.app.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.brivoro.app.GsViewModel
import ru.brivoro.app.Notifications
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.DmLineUi
import ru.brivoro.app.core.Invite
import ru.brivoro.app.core.PendingDm
import ru.brivoro.app.core.Snapshot
import uniffi.gsmobile.Core

/**
 * Keyed by "peer/ts", so one message photo is decoded once for every screen in the process. The
 * cache is cleared entirely when an insert finds more than 24 entries, so it holds at most 25
 * bitmaps.
 */
private val dmPhotoCache = ConcurrentHashMap<String, ImageBitmap>()

/**
 * Returns HH:mm for a timestamp from today, "вчера" for yesterday, and dd.MM for anything older.
 * Both formats use the device locale.
 */
fun whenText(ts: Long): String {
    // A zero or negative timestamp counts as unknown, and the empty string lets callers show no
    // time at all.
    if (ts <= 0) return ""
    val now = System.currentTimeMillis()
    return when {
        sameDay(ts, now) -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
        // 86,400,000 ms is 24 hours. The check asks whether ts falls on the same day as the moment
        // one day before now.
        sameDay(ts, now - 86_400_000L) -> "вчера"
        else -> SimpleDateFormat("dd.MM", Locale.getDefault()).format(Date(ts))
    }
}

/** «в сети», «не в сети» либо «был(а) 14:05 / вчера / 03.07». */
fun lastSeenText(online: Boolean, lastSeen: Long): String = when {
    // Being online takes precedence, so lastSeen is ignored whenever online is true.
    online -> "в сети"
    // A lastSeen of zero or less means no time is known, so no "был(а)" text can be built.
    lastSeen <= 0 -> "не в сети"
    else -> "был(а) ${whenText(lastSeen)}"
}

/** Фото из лички; кеш общий на процесс и сбрасывается целиком при переполнении. */
@Composable
internal fun rememberDmPhoto(model: GsViewModel, peer: Long, ts: Long): ImageBitmap? {
    // Peer and timestamp together name one message photo, for example peer 42 and ts 1000 give
    // "42/1000". A new key restarts the producer below.
    val key = "$peer/$ts"
    return produceState<ImageBitmap?>(
        initialValue = dmPhotoCache[key], key1 = key
    ) {
        // On a cache hit the initial value is already the bitmap, so nothing is loaded.
        if (value != null) return@produceState
        // Decoding runs off the main thread. A null result leaves the state null, and the bubble
        // then draws no image.
        val bmp = withContext(Dispatchers.IO) { loadDmPhotoBitmap(model, peer, ts) }
        if (bmp != null) {
            // The check runs before the insert, so the entry just loaded is never the one cleared.
            if (dmPhotoCache.size > 24) dmPhotoCache.clear()
            dmPhotoCache[key] = bmp
            value = bmp
        }
    }.value
}

/**
 * Лента личной переписки с [peer]: автоскролл к низу, отметка прочитанного
 * и просмотр фото на весь экран.
 */
@Composable
fun DmFeed(snapshot: Snapshot, model: GsViewModel, peer: Long, seenTs: Long, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // A peer with no entry in snapshot.dms gives an empty feed and the empty-state label.
    val lines = snapshot.dms[peer].orEmpty()
    // A non-null value opens the full-screen photo dialog, and setting it back to null closes the
    // dialog.
    var photoView by remember { mutableStateOf<ImageBitmap?>(null) }

    // Открыли диалог — фокус на этом peer, отмечаем прочитанным, убираем его уведомление и
    // запрашиваем историю. Пока диалог открыт, фокус следует за жизненным циклом процесса;
    // при выходе — наблюдатель снимается, фокус сбрасывается.
    DisposableEffect(peer) {
        val core = CoreBridge.get()
        // The same steps run on first entry and on every return of the process to the foreground.
        fun enter() = enterDm(core, peer, model, context)
        enter()
        model.requestDmHistory(peer)
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val watcher = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                enter()
            }

            // While the app is in the background no conversation is active in the core. onStart
            // restores the focus through enter().
            override fun onStop(owner: LifecycleOwner) {
                core.setActiveDm(null)
            }
        }
        lifecycle.addObserver(watcher)
        // The observer is removed before the focus is cleared, so a later onStart cannot restore
        // the focus for a feed that is gone.
        onDispose { lifecycle.removeObserver(watcher); core.setActiveDm(null) }
    }

    // Автоскролл: при первом входе в диалог — мгновенно к низу; дальше — за новым сообщением,
    // но только если стоишь у низа (иначе читаешь историю, не дёргаем). Затем отмечаем
    // прочитанным и гасим уведомление.
    val dmOpened = remember(peer) { mutableStateOf(false) }
    // The effect restarts only when the line count or the peer changes. An edit to an existing
    // line does not trigger a scroll or a read mark.
    LaunchedEffect(peer, lines.size) {
        if (lines.isNotEmpty()) {
            if (!dmOpened.value) {
                dmOpened.value = true
                // The first non-empty run jumps straight to the last line with no animation,
                // whatever the scroll position.
                listState.scrollToItem(lines.size - 1)
            } else {
                val li = listState.layoutInfo
                val lastVisible = li.visibleItemsInfo.lastOrNull()?.index ?: 0
                // Scrolls only if the last visible item is within three of the end. For example,
                // with 20 items an index of 17 scrolls and an index of 16 does not.
                if (lastVisible >= li.totalItemsCount - 3) listState.animateScrollToItem(lines.size - 1)
            }
            // Runs after every change in line count while the feed is open, so new incoming lines
            // are marked read at once.
            model.dmRead(peer)
            NotificationManagerCompat.from(context).cancel(Notifications.notifId(peer))
        }
    }

    // Стабильные ключи элементов по времени и отправителю.
    val keys = remember(lines) { stableKeys(lines) { "${it.ts}:${it.from}" } }
    Box(modifier, contentAlignment = Alignment.TopStart) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = Gs.sGroup), state = listState) {
        // Ключ стабильный (ts+from); если его нет — запасной по индексу.
        itemsIndexed(lines, key = { i, _ -> keys.getOrElse(i) { "dm$i" } }) { i, l ->
            val outRun = isOwnRun(lines, snapshot, i)
            // Под последним сообщением своей цепочки — статус доставки.
            val last = outRun && statusAfterRun(lines, snapshot, i, l.ts)
            // The time is shown only above the first line of a run, and followsPrev tightens the
            // top spacing. Lines at or before seenTs count as seen.
            PmBubble(
                from = l.from, time = if (isFirstOfTsCluster(lines, i)) whenText(l.ts) else "",
                body = l.body, mine = l.from == snapshot.myAcc,
                last = last, hasImage = l.hasImage,
                tsRaw = l.ts, peer = peer, onMsgAction = model::queueInvite,
                followsPrev = i > 0 && sameTsCluster(lines, i),
                seen = l.ts <= seenTs,
                model = model ,
                onPhoto = { photoView = it }
            )
        }
    }
        // Drawn over the empty LazyColumn inside the same Box.
        if (lines.isEmpty()) {
            // Пустая личка — подпись по центру.
            Text(GsStrings.dmEmpty, Modifier.align(Alignment.Center), color = Gs.textDim, fontSize = Gs.textSmall)
        }
    }

    // Фото лички на весь экран; тап или закрытие диалога скрывает его.
    photoView?.let { bmp ->
        Dialog(onDismissRequest = { photoView = null }) {
            // A tap anywhere on the dark backdrop or on the photo closes the viewer.
            Box(
                Modifier.fillMaxSize().background(Gs.extreme).clickable { photoView = null },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    bmp, contentDescription = "фото",
                    modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit
                )
            }
        }
    }
}

/** Вход в диалог: фокус ядра на [peer], отметка прочитанного и снятие его уведомления. */
internal fun enterDm(core: Core, peer: Long, vm: GsViewModel, context: Context) {
    // The core takes the account as an unsigned number, so the Long is converted with toULong.
    core.setActiveDm(peer.toULong())
    // Marks the conversation read and removes its notification, the same two steps the feed
    // repeats when new lines arrive.
    vm.dmRead(peer)
    NotificationManagerCompat.from(context).cancel(Notifications.notifId(peer))
}

// Реплики одного автора с паузами не дольше пяти минут идут одной цепочкой.
private const val DM_CLUSTER_MS = 5 * 60_000L

/** Строка [i] — своя (от своего аккаунта). */
private fun isOwnRun(lines: List<DmLineUi>, snapshot: Snapshot, i: Int): Boolean = lines[i].from == snapshot.myAcc

/** Своя строка [i] с меткой [ts] замыкает цепочку: дальше чужая строка, пауза или конец ленты. */
private fun statusAfterRun(lines: List<DmLineUi>, snapshot: Snapshot, i: Int, ts: Long): Boolean {
    // The last line in the feed always ends its run, so it gets the delivery status.
    val next = lines.getOrNull(i + 1) ?: return true
    // For example, an own line at 10:00 followed by an own line at 10:06 is 360,000 ms apart. That
    // exceeds 300,000, so the status shows under the first line too.
    return next.from != snapshot.myAcc || next.ts - ts > DM_CLUSTER_MS
}

/** Строка [i] продолжает цепочку предыдущей: тот же автор и пауза не дольше пяти минут. */
private fun sameTsCluster(lines: List<DmLineUi>, i: Int): Boolean =
    i > 0 && lines[i].from == lines[i - 1].from && lines[i].ts - lines[i - 1].ts <= DM_CLUSTER_MS

/** Со строки [i] начинается цепочка — над ней время. */
private fun isFirstOfTsCluster(lines: List<DmLineUi>, i: Int): Boolean = !sameTsCluster(lines, i)

/**
 * Пузырь лички: время над цепочкой, фото (тап — на весь экран), текст (непрочитанное на момент
 * входа — жирным), кнопка входа по приглашению и «отправлено» под концом своей цепочки.
 */
@Composable
private fun PmBubble(
    from: Long, time: String, body: String, mine: Boolean, last: Boolean, hasImage: Boolean, tsRaw: Long,
    peer: Long, onMsgAction: (Invite.Join) -> Unit, followsPrev: Boolean, seen: Boolean,
    model: GsViewModel, onPhoto: (ImageBitmap) -> Unit,
) {
    // The body is split on single spaces, and the first token that Invite.parse accepts becomes
    // the join button. Because of remember(body), parsing reruns only when the text changes.
    val join = remember(body) { body.split(" ").firstNotNullOfOrNull { Invite.parse(it) } }
    Column(
        Modifier.fillMaxWidth().padding(top = if (followsPrev) Gs.sHair else Gs.sStep),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start
    ) {
        // An empty time string means the line continues a run, so no header is drawn.
        if (time.isNotEmpty()) Text(time, color = Gs.textDim, fontSize = Gs.textMicro)
        // Own bubbles are tinted with the sender's account color at 22% alpha. Other bubbles use
        // the light panel color.
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(if (mine) accColor(from).copy(alpha = 0.22f) else Gs.panelLight, Gs.shapeMsg)
                .padding(horizontal = Gs.sStep, vertical = Gs.sHalf)
        ) {
            // Nothing is drawn until the bitmap has loaded. A failed load leaves only the text.
            if (hasImage) rememberDmPhoto(model, peer, tsRaw)?.let { bmp ->
                Image(
                    bmp, "фото", contentScale = ContentScale.Fit,
                    modifier = Modifier.heightIn(max = 220.dp).clip(Gs.shapeCard).clickable { onPhoto(bmp) }
                )
            }
            // Only incoming lines newer than seenTs are bold. Own lines are never bold.
            if (body.isNotBlank()) Text(
                body, color = Gs.text, fontSize = Gs.textBody,
                fontWeight = if (seen || mine) FontWeight.Normal else FontWeight.Bold
            )
        }
        join?.let { j ->
            Text(
                if (j.pin != null) "Войти по пину" else "Войти в канал «${j.channel}»",
                color = Gs.extreme, fontSize = Gs.textSmall, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = Gs.sTight).background(accColor(from), Gs.shapeCard)
                    .clickable { onMsgAction(j) }.padding(horizontal = Gs.sGroup, vertical = Gs.sHalf)
            )
        }
        // Shown only under the line that ends an own run, as statusAfterRun decides.
        if (last) Text("отправлено", color = Gs.textDim, fontSize = Gs.textMicro)
    }
}

/** Вкладка «Личные»: собеседники, по тапу — переписка. Диалог из уведомления приходит через [PendingDm]. */
@Composable
fun DmsTab(snapshot: Snapshot, model: GsViewModel, accent: Color) {
    // Kept across configuration changes. A null value shows the peer list.
    var peer by rememberSaveable { mutableStateOf<Long?>(null) }
    // Runs once while DmsTab stays composed. It requests the peer list and then checks PendingDm
    // every 300 ms.
    LaunchedEffect(Unit) {
        model.requestDmList()
        while (true) {
            // The value is set to null before switching peers, so each pending request opens a
            // conversation once.
            PendingDm.value?.let { PendingDm.value = null; peer = it }
            delay(300)
        }
    }
    // A local copy lets the null check smart-cast the delegated state.
    val p = peer
    if (p == null) {
        DmPeerList(snapshot, accent) { peer = it }
    } else {
        // While a conversation is open, system back returns to the list instead of leaving the
        // tab.
        BackHandler { peer = null }
        PmScreen(snapshot, model, p, accent) { peer = null }
    }
}

/** Собеседники лички: последнее сообщение, время и непрочитанные. */
@Composable
private fun DmPeerList(snapshot: Snapshot, accent: Color, onDm: (Long) -> Unit) {
    // With no peers the list is replaced by a centered hint and nothing else is composed.
    if (snapshot.dmPeers.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Личных переписок пока нет", color = Gs.textDim, fontSize = Gs.textSmall)
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Rows are keyed by account, so each row keeps its identity when the order changes.
        items(snapshot.dmPeers, key = { it.acc }) { p ->
            Row(
                Modifier.fillMaxWidth().clickable(onClick = DmPeerClick(onDm, p))
                    .padding(horizontal = Gs.sGroup, vertical = Gs.sStep),
                verticalAlignment = Alignment.CenterVertically
            ) {
                InitialAvatar(p.nick, p.acc, p.online)
                Column(Modifier.weight(1f).padding(horizontal = Gs.sGroup)) {
                    Text(p.nick, color = Gs.text, fontSize = Gs.textBody, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(p.lastBody, color = Gs.textDim, fontSize = Gs.textSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(whenText(p.lastTs), color = Gs.textDim, fontSize = Gs.textMicro)
                    // The badge appears only when the unread count is positive.
                    if (p.unread > 0) Text(
                        "${p.unread}", color = Gs.extreme, fontSize = Gs.textMicro, fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(accent, CircleShape).padding(horizontal = Gs.sHalf)
                    )
                }
            }
        }
    }
}

/** Переписка с [peer]: шапка с собеседником, лента и поле ввода с фото. */
@Composable
fun PmScreen(snapshot: Snapshot, model: GsViewModel, peer: Long, accent: Color, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new text field state is created per peer. A typed draft is not kept when the peer changes.
    val input = remember(peer) { mutableStateOf(TextFieldValue()) }
    val p = snapshot.dmPeers.firstOrNull { it.acc == peer }
    // The user is matched through rosterAcc, which maps a userId to an account.
    val user = snapshot.users.firstOrNull { snapshot.rosterAcc[it.userId] == peer }
    // The name falls back from the peer entry to the roster nickname and then to a generic label.
    val nick = p?.nick ?: user?.nickname ?: "Собеседник"
    // Прочитанное на момент входа: всё до последних unread строк.
    val seenTs = remember(peer) {
        snapshot.dms[peer].orEmpty().let { l -> l.getOrNull(l.size - 1 - (p?.unread ?: 0))?.ts ?: 0L }
    }
    // The uri is null when picking is cancelled, and then nothing is sent. Otherwise the send runs
    // in the screen's coroutine scope and receives the input state.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { sendDmPhoto(model, peer, context, uri, input) }
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(Gs.panel).padding(end = Gs.sGroup, top = Gs.sTight, bottom = Gs.sTight),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GsIconButton(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", Gs.textDim, onClick = onBack)
            // Without a peer entry, presence in the user list counts as online.
            InitialAvatar(nick, peer, p?.online ?: (user != null), size = 36)
            Column(Modifier.padding(start = Gs.sStep)) {
                Text(nick, color = Gs.text, fontSize = Gs.textBody, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(lastSeenText(p?.online ?: (user != null), p?.lastSeen ?: 0L), color = Gs.textDim, fontSize = Gs.textMicro)
            }
        }
        // The weight lets the feed fill the space between the header and the input row.
        DmFeed(snapshot, model, peer, seenTs, Modifier.weight(1f).fillMaxWidth())
        Row(
            Modifier.fillMaxWidth().background(Gs.panel).padding(Gs.sTight),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The picker is limited to image MIME types.
            GsIconButton(Icons.Outlined.Image, "Фото", Gs.textDim) { pick.launch("image/*") }
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                placeholder = { Text("Сообщение", color = Gs.textDim) },
                shape = Gs.shapeCard,
                maxLines = 4,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Gs.text, unfocusedTextColor = Gs.text,
                    focusedBorderColor = accent, unfocusedBorderColor = Gs.panelLight,
                    focusedContainerColor = Gs.bg, unfocusedContainerColor = Gs.bg, cursorColor = accent,
                ),
                modifier = Modifier.weight(1f),
            )
            GsIconButton(Icons.AutoMirrored.Outlined.Send, "Отправить", accent) {
                // Text is trimmed, and a blank message is not sent. The field is cleared only
                // after a send.
                val text = input.value.text.trim()
                if (text.isNotEmpty()) {
                    model.sendDm(peer, text)
                    input.value = TextFieldValue()
                }
            }
        }
    }
}
