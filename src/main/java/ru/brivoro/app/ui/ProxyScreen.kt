/*
 * Builds the channel proxy screens. A full-screen sheet shows a channel's proxy settings and the
 * tunnel state, lets the user choose which installed apps go through the tunnel, and lets a
 * channel manager edit or delete the proxy config. The chosen package set is stored in shared
 * preferences under one key: proxyApps reads it, and the picker and the mode rows write it. An
 * empty set means all traffic. ChannelProxySheet connects the sheet to the system VPN permission
 * prompt and to the tunnel service, and the sheet reads ProxyBridge.State to decide what to show
 * and which controls are enabled.
 */
package ru.brivoro.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChannelUi
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.ProxyUi
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.vpn.ProxyBridge
import ru.brivoro.app.vpn.ProxyBridgeService
import ru.brivoro.app.vpn.ProxyConsent

/**
 * Every reader and writer of the app selection in this code uses this preferences name and the key
 * below. If either value changes, earlier selections are no longer read, and an absent set comes
 * back as empty, which means all traffic.
 */
private const val PREFS = "gs"
private const val KEY_APPS = "proxy_apps"

/** Множество пакетов, которые маршрутизируются через прокси. */
fun proxyApps(context: Context): Set<String> =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY_APPS, emptySet()) ?: emptySet()

/**
 * Replaces the stored set as a whole. apply() updates the in-memory preferences at once and writes
 * to disk in the background, so a proxyApps call made right after this already returns the new
 * set.
 */
private fun saveProxyApps(context: Context, set: Set<String>) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY_APPS, set).apply()
}

/** Те же настройки и ключ, что читает [proxyApps]. */
private fun Context.proxyAppPrefs() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

/**
 * Returns exactly what proxyApps returns. The consent variant of ProxySheet uses it to set its
 * starting app state.
 */
private fun loadProxyApps(context: Context): Set<String> = proxyApps(context)

/**
 * Delegates to installedApps. AppPicker calls it inside withContext(Dispatchers.IO) because it
 * runs several package-manager queries.
 */
private fun loadAppRows(context: Context, recommended: List<String>): List<AppRow> = installedApps(context, recommended)

/** Установленные приложения с доступом в интернет. Отдельно добавляем сервисы Google Play
 *  (com.google.android.gms / .gsf), у которых нет лаунчера. Плюс все уже выбранные пакеты. */
internal fun installedApps(context: Context, recommended: List<String>): List<AppRow> {
    val pm = context.packageManager
    val self = context.packageName
    // Recommended packages as a set. It is used both to flag rows and to force installed
    // recommended packages into the list even when they have no launcher entry.
    val rec = recommended.toSet()
    // Insertion-ordered map keyed by package name, so each package gets one row. The first source
    // that adds a package wins: a launcher label takes priority over the fixed service label
    // further down.
    val rows = LinkedHashMap<String, AppRow>()

    // Scans both regular launcher and TV launcher activities, so the list is filled on TV devices
    // too. An app that appears in both scans is added only once, thanks to the containsKey check.
    for (category in listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)) {
        val q = Intent(Intent.ACTION_MAIN).addCategory(category)
        // If the query throws, it yields an empty list for that category instead of ending the
        // whole scan.
        val list = runCatching { pm.queryIntentActivities(q, 0) }.getOrDefault(emptyList())
        for (ri in list) {
            val ai = ri.activityInfo?.applicationInfo ?: continue
            val pkg = ai.packageName
            // Skips this app itself, and any package already added by an earlier activity or
            // category.
            if (pkg == self || rows.containsKey(pkg)) continue
            // Apps without a granted INTERNET permission are left out of the list.
            if (pm.checkPermission(Manifest.permission.INTERNET, pkg) != PackageManager.PERMISSION_GRANTED) continue
            // If reading the label throws, the package name is used as the label. The recommended
            // flag is true when the package appears in the recommended list.
            rows[pkg] = AppRow(pkg, runCatching { pm.getApplicationLabel(ai).toString() }.getOrDefault(pkg), rec.contains(pkg))
        }
    }
    // Системные сервисы Google Play — без лаунчера, но нужны магазину и аккаунту.
    val servicePackages = listOf(
        "com.google.android.gms" to "Сервисы Google Play (нужны магазину и входу)",
        "com.google.android.gsf" to "Служба Google (аккаунты)",
    )
    // Each listed service package is added only if it is installed. getApplicationInfo throws for
    // a package that is not present, runCatching turns that into null, and the elvis continue
    // moves on. A package already found through a launcher keeps its launcher label.
    for ((pkg, label) in servicePackages) {
        if (rows.containsKey(pkg)) continue
        runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull() ?: continue
        rows[pkg] = AppRow(pkg, label, rec.contains(pkg))
    }
    // Гарантируем, что уже выбранные пакеты есть в списке.
    for (pkg in rec) if (!rows.containsKey(pkg) && pkg != self) {
        // Recommended packages not found above are added with recommended set to true, but only
        // when the label lookup succeeds. If the package is not installed, the lookup fails and
        // the elvis continue skips it, so uninstalled recommendations never show up as rows.
        rows[pkg] = AppRow(pkg, runCatching {
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrNull() ?: continue, true)
    }
    // The first key is the negated flag and false sorts before true, so recommended rows come
    // first. Within each group, rows sort by lowercase label. Example: a recommended 'Zeta' comes
    // before an unrecommended 'alpha', and 'alpha' comes before 'Beta'.
    return rows.values.sortedWith(compareBy({ !it.recommended }, { it.label.lowercase() }))
}

/**
 * Прокси канала [channel] из меню канала: лист во весь экран. Включение — разрешение Android на
 * VPN, согласие на этот прокси, затем [ProxyBridgeService]; выключение — команда сервису.
 */
@Composable
fun ChannelProxySheet(channel: ChannelUi, snap: Snapshot, vm: GsViewModel, accent: Color, onClose: () -> Unit) {
    val context = LocalContext.current
    // Collects the bridge state on the main dispatcher. Every phase or reason change recomposes
    // the sheet, which redraws the status row and the switch.
    val bridge by ProxyBridge.state.collectAsState(context = Dispatchers.Main)
    // Ядро отдаёт прокси только текущего канала.
    val ui = snap.channelProxy?.takeIf { it.channelId == channel.id }
    // Apps waiting for the answer to the system VPN permission prompt. It is set just before the
    // prompt is launched and cleared as soon as the result arrives, so the apps list is used at
    // most once.
    var waiting by remember { mutableStateOf<List<String>?>(null) }
    // Does nothing if the snapshot has no proxy for this channel. Otherwise it records consent for
    // this channel, host, port and user, and builds a target with the QUIC flag set to true. It
    // marks the bridge as starting before asking the service to start. If starting the service
    // throws, the bridge is reported as failed with a message asking the user to try again.
    val start = { apps: List<String> ->
        ui?.let { p ->
            ProxyConsent.remember(context, p.channelId, p.host, p.port, p.user)
            // QUIC закрыт: без него приложения идут по TCP, который везёт прокси.
            val t = ProxyBridge.Target(p.channelId, p.host, p.port, p.user, p.pass, apps, true)
            ProxyBridge.starting(t)
            runCatching {
                ProxyBridgeService.start(context, t.channelId, t.host, t.port, t.user, t.pass, t.apps, t.blockQuic)
            }.onFailure { ProxyBridge.failed("Не удалось запустить туннель — попробуй ещё раз") }
        }
    }
    // Системный запрос «разрешить VPN»; туннель — только после согласия.
    val vpnAsk = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val apps = waiting
        waiting = null
        if (r.resultCode == Activity.RESULT_OK && apps != null) start(apps)
    }
    // Turns off the platform default width so the sheet can take the full screen. onStart calls
    // VpnService.prepare: a null result means permission is already granted, so start runs at
    // once. Otherwise the apps are stored in waiting and the system prompt is launched, and the
    // launcher callback above continues from there.
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        // canManage is true for admins, or when the channel has a non-null owner equal to the
        // current user. A null owner never matches, even when myUser is null.
        ProxySheet(
            ui, channel.id, channel.name,
            canManage = snap.isAdmin || (channel.owner != null && channel.owner == snap.myUser),
            bridge = bridge, vm = vm, accent = accent,
            onStart = { apps ->
                val ask = VpnService.prepare(context)
                if (ask == null) start(apps) else { waiting = apps; vpnAsk.launch(ask) }
            },
            onStop = {
                // Сервис недоступен — гасим мост сами.
                runCatching { ProxyBridgeService.stop(context, null) }.onFailure {
                    // This runs when even the service stop call throws. The bridge is stopped
                    // directly through the core, and the state is then set to off. A failure in
                    // the core call is swallowed, so off() is still reached.
                    runCatching { CoreBridge.get().proxyBridgeStop() }
                    ProxyBridge.off()
                }
            },
            onClose = onClose,
        )
    }
}

/**
 * Shows one of four views, checked in this order: the editor while editing is on; a waiting or
 * explanation view while the channel has no proxy settings; the app picker while showPicker is on;
 * and otherwise the main settings screen. Each earlier view returns right after it is emitted, so
 * only one is shown per composition. selectedApps starts from the stored set and is written back
 * whenever the picker or the mode rows change it.
 */
@Composable
fun ProxySheet(
    ui: ProxyUi?,
    channelId: Long,
    channelName: String,
    canManage: Boolean,
    bridge: ProxyBridge.State,
    vm: GsViewModel,
    accent: Color,
    onStart: (apps: List<String>) -> Unit,
    onStop: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // These two phase flags drive the controls. While the tunnel is up or starting, the app
    // selection is locked and the switch stays enabled so the tunnel can be turned off.
    val isUp = bridge.phase == ProxyBridge.Phase.UP
    val isStarting = bridge.phase == ProxyBridge.Phase.STARTING
    // The selection is set from stored preferences on first composition and then kept by
    // rememberSaveable. Writes made to the stored set elsewhere are not picked up while this state
    // lives.
    var selectedApps by rememberSaveable { mutableStateOf(proxyApps(context)) }
    var showPicker by rememberSaveable { mutableStateOf(false) }
    var editing by rememberSaveable { mutableStateOf(false) }

    // Настроек прокси у канала нет — спрашиваем у сервера дважды, с паузой,
    // и всё это время показываем ожидание.
    val asking = remember(channelId) { mutableStateOf(ui == null) }
    val retries = remember(channelId) { mutableIntStateOf(0) }
    // Restarts when the channel changes, when settings appear or disappear, or when retries is
    // increased. With no settings, it sends the request at 0 s and again at 3 s, and stops waiting
    // at 7 s. If settings arrive in the meantime, the key change cancels this run, and the new run
    // sets asking to false.
    LaunchedEffect(channelId, ui != null, retries.intValue) {
        if (ui != null) {
            asking.value = false
        } else {
            asking.value = true
            vm.requestChannelProxy(channelId)
            delay(3_000)
            vm.requestChannelProxy(channelId)
            delay(4_000)
            asking.value = false
        }
    }
    // Ответа так и не пришло, а канал можно настраивать — сразу открываем редактор.
    LaunchedEffect(asking.value, ui != null, canManage) {
        if (!asking.value && ui == null && canManage) editing = true
    }

    // The editor replaces the whole sheet. Its onDone only leaves edit mode and returns to this
    // sheet; onClose closes the dialog.
    if (editing) {
        ProxyEditor(
            ui = ui,
            channelId = channelId,
            channelName = channelName,
            model = vm,
            accent = accent,
            onDone = { editing = false },
            onClose = onClose,
        )
        return
    }

    // No settings view. It shows the header, then either the waiting row or an explanation based
    // on canManage. When a tunnel is up or starting, it also shows the tunnel status and a stop
    // button, so a running tunnel can still be turned off from here.
    if (ui == null) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Gs.bg)
                .padding(Gs.sSection),
            verticalArrangement = Arrangement.spacedBy(Gs.sGroup),
        ) {
            ProxyHeader(accent, onClose)

            if (asking.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        color = accent,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(Gs.sGroup))
                    Text(
                        "Спрашиваю настройки прокси у сервера…",
                        color = Gs.textDim,
                        fontSize = Gs.textSmall,
                    )
                }
            } else {
                // Managers get a button that opens the editor. Other users get a retry button
                // instead.
                if (canManage) {
                    Text(
                        "У канала «$channelName» прокси ещё не задан.",
                        color = Gs.textDim,
                        fontSize = Gs.textSmall,
                        lineHeight = 18.sp,
                    )
                    TextButton(
                        { editing = true },
                        modifier = Modifier.fillMaxWidth().tvFocusFrame(),
                    ) {
                        Text(
                            "ЗАДАТЬ ПРОКСИ КАНАЛА",
                            color = accent,
                            fontSize = Gs.textSmall,
                        )
                    }
                } else {
                    Text(
                        "Владелец канала «$channelName» прокси не давал.",
                        color = Gs.textDim,
                        fontSize = Gs.textSmall,
                        lineHeight = 18.sp,
                    )
                    Text(
                        "Если он говорит, что давал, — попроси ещё раз: настройки " +
                            "приходят по запросу и только тем, кому он разрешил.",
                        color = Gs.textDim,
                        fontSize = Gs.textMicro,
                        lineHeight = 15.sp,
                    )
                    // Increasing retries changes a key of the request effect, so the effect runs
                    // again: asking becomes true and two more requests are sent.
                    TextButton(
                        { retries.intValue++ },
                        modifier = Modifier.fillMaxWidth().tvFocusFrame(),
                    ) {
                        Text(
                            "СПРОСИТЬ ЕЩЁ РАЗ",
                            color = accent,
                            fontSize = Gs.textSmall,
                        )
                    }
                }
            }
            // The status row appears when the tunnel is up or starting, or when the bridge carries
            // a reason text.
            if (isUp || isStarting || bridge.reason != null) {
                TunnelStatus(bridge, accent)
            }
            if (isUp || isStarting) {
                TextButton(
                    onStop,
                    Modifier.fillMaxWidth().tvFocusFrame(),
                ) {
                    Text("ОТКЛЮЧИТЬ")
                }
            }
        }
        return
    }

    // The picker takes over the screen, with the channel's suggested apps marked as recommended.
    // On done, the new set goes into state and into preferences before the picker closes. Back
    // closes the picker and leaves the set unchanged.
    if (showPicker) {
        AppPicker(
            recommended = ui.apps,
            initial = selectedApps,
            accent = accent,
            onDone = {
                selectedApps = it
                context.proxyAppPrefs()
                    .edit().putStringSet(KEY_APPS, it).apply()
                showPicker = false
            },
            onBack = { showPicker = false },
        )
        return
    }

    // Main screen, scrolling vertically. It shows the tunnel status, explanations whose wording
    // depends on whether any apps are chosen, the server details, the app row, the mode rows, live
    // statistics while the tunnel is up, and the on/off switch at the bottom.
    Column(
        Modifier
            .fillMaxSize()
            .background(Gs.bg)
            .verticalScroll(rememberScrollState())
            .padding(Gs.sSection),
        verticalArrangement = Arrangement.spacedBy(Gs.sGroup),
    ) {
        ProxyHeader(accent, onClose)
        TunnelStatus(bridge, accent)

        // Пояснение: что пойдёт через прокси, а что нет
        Column(
            Modifier
                .fillMaxWidth()
                .background(Gs.panel, Gs.shapeCard)
                .padding(Gs.sGroup),
            verticalArrangement = Arrangement.spacedBy(Gs.sHalf),
        ) {
            Text(
                "Владелец канала «$channelName» даёт свой прокси-сервер.",
                color = Gs.text,
                fontSize = Gs.textBody,
            )
            // The wording depends on whether the set is empty. The rest of the sheet treats an
            // empty set as whole-device mode too.
            Text(
                if (selectedApps.isEmpty())
                    "Сейчас в туннель пойдёт ВЕСЬ трафик телефона — так работает " +
                        "обычный VPN, и только так через прокси идут служебные " +
                        "запросы Google. Ниже можно сузить до выбранных приложений."
                else
                    "Через него пойдёт трафик только тех приложений, которые ты " +
                        "выбрал. Остальное — как обычно, напрямую.",
                color = Gs.textDim,
                fontSize = Gs.textSmall,
                lineHeight = 16.sp,
            )
            Text(
                "Сам «Мой Эфир» через прокси НЕ идёт никогда: голос и видео должны " +
                    "быть быстрыми, и владелец прокси не увидит, с кем ты говоришь.",
                color = Gs.textDim,
                fontSize = Gs.textSmall,
                lineHeight = 16.sp,
            )
            Text(
                "Android спросит разрешение словами «сможет отслеживать сетевой " +
                    "трафик» — так система спрашивает про любой туннель. Выключить " +
                    "можно в любой момент здесь или из шторки.",
                color = Gs.khaki,
                fontSize = Gs.textSmall,
                lineHeight = 16.sp,
            )
        }

        // Адрес прокси-сервера и логин
        Column(
            Modifier
                .fillMaxWidth()
                .background(Gs.panel, Gs.shapeCard)
                .padding(Gs.sGroup),
            verticalArrangement = Arrangement.spacedBy(Gs.sTight),
        ) {
            Text("Сервер", color = Gs.textDim, fontSize = Gs.textMicro)
            Text(
                "${ui.host}:${ui.port}",
                color = Gs.text,
                fontSize = Gs.textBody,
            )
            // The login line appears only when a user name is set. The password is not shown
            // anywhere on this screen.
            if (ui.user.isNotEmpty()) {
                Text(
                    "вход по логину «${ui.user}»",
                    color = Gs.textDim,
                    fontSize = Gs.textMicro,
                )
            }
        }
        // Clicking anywhere on the row opens the picker. Clicks are disabled while the tunnel is
        // up or starting, because the app list is handed over only when the switch starts the
        // tunnel.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(Gs.shapeCard)
                .background(Gs.panel, Gs.shapeCard)
                .tvFocusFrame(Gs.shapeCard)
                .clickable(enabled = !isUp && !isStarting) { showPicker = true }
                .padding(horizontal = Gs.sGroup, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Приложения", color = Gs.text, fontSize = Gs.textBody)
                Spacer(Modifier.height(Gs.sHair))
                Text(
                    if (selectedApps.isEmpty()) "не важно: идёт весь трафик"
                    else "выбрано: ${selectedApps.size}",
                    color = Gs.textDim,
                    fontSize = Gs.textMicro,
                )
            }
            Text(
                if (isUp || isStarting) "менять на лету нельзя" else "изменить",
                color = if (isUp || isStarting) Gs.textDim else accent,
                fontSize = Gs.textSmall,
            )
        }
        // This warning goes together with the switch below: when passMissing is set, the switch is
        // disabled unless a tunnel is already up or starting.
        if (ui.passMissing) {
            Text(
                "Владелец не поделился паролем от прокси — включить не получится.",
                color = Gs.khaki,
                fontSize = Gs.textSmall,
                lineHeight = 16.sp,
            )
        }

        Text(
            "ЧТО ПУСКАТЬ ЧЕРЕЗ ПРОКСИ",
            color = accent,
            fontSize = Gs.textSmall,
            fontWeight = FontWeight.Bold,
        )
        // Both mode rows work on the same set. The first clears it and stores the empty set. The
        // second opens the picker only when the set is empty; when apps are already chosen it does
        // nothing, so the list is changed through the Apps row above.
        Column(verticalArrangement = Arrangement.spacedBy(Gs.sHalf)) {
            ShareRow(
                label = "Весь трафик телефона (надёжнее)",
                selected = selectedApps.isEmpty(),
                accent = accent,
                onClick = {
                    selectedApps = emptySet()
                    context.proxyAppPrefs()
                        .edit().putStringSet(KEY_APPS, emptySet()).apply()
                },
            )
            ShareRow(
                label = "Только выбранные приложения",
                selected = selectedApps.isNotEmpty(),
                accent = accent,
                onClick = {
                    if (selectedApps.isEmpty()) showPicker = true
                },
            )
        }
        // Warnings shown only in whole-device mode, that is, when no apps are chosen.
        if (selectedApps.isEmpty()) {
            Text(
                "Через прокси владельца канала «$channelName» пойдёт весь трафик " +
                    "телефона: браузер, почта, банк. Включай, только если доверяешь ему.",
                color = Gs.khaki,
                fontSize = Gs.textSmall,
                lineHeight = 16.sp,
            )
            Text(
                "Сам «Эфир» через прокси не идёт никогда: голос и видео должны оставаться быстрыми.",
                color = Gs.textDim,
                fontSize = Gs.textMicro,
                lineHeight = 15.sp,
            )
        }
        // Пока туннель поднят, раз в 1.5 с обновляем статистику моста;
        // пустую строку не показываем.
        if (isUp) {
            // Declared inside the isUp branch. When the tunnel leaves UP, the text and the polling
            // loop leave composition and the loop is cancelled. On the next UP, both start again
            // from an empty string.
            var stats by remember { mutableStateOf("") }
            LaunchedEffect(Unit) {
                while (true) {
                    // If the stats call throws, it reads as an empty string. That hides the line
                    // until a later poll returns text.
                    stats = runCatching { CoreBridge.get().proxyBridgeStats() }.getOrDefault("")
                    delay(1500)
                }
            }
            if (stats.isNotEmpty()) {
                Text(
                    stats,
                    color = Gs.textDim,
                    fontSize = Gs.textMicro,
                    lineHeight = 14.sp,
                )
            }
        }
        // Managers can reopen the editor from here, with the current settings filled in.
        if (canManage) {
            TextButton(
                { editing = true },
                modifier = Modifier.fillMaxWidth().tvFocusFrame(),
            ) {
                Text("ИЗМЕНИТЬ ПРОКСИ КАНАЛА", color = accent)
            }
        }
        Spacer(Modifier.height(Gs.sTight))

        // Subtitle order: starting comes first, then up, then the mode. Example: with the tunnel
        // off and three apps chosen, it reads the count 3.
        val status = when {
            isStarting -> "поднимаю туннель…"
            isUp -> "туннель работает"
            selectedApps.isEmpty() -> "весь трафик телефона"
            else -> "выбранные приложения: ${selectedApps.size}"
        }
        // The switch shows as on while the tunnel is up or starting, and stays enabled in those
        // phases so it can be turned off. Otherwise it is enabled only when the settings are
        // usable and the password was shared. Turning it on passes the current selection to
        // onStart, where an empty list means all traffic.
        ProxyToggleRow(
            title = "Пускать мой трафик через него",
            subtitle = status,
            checked = isUp || isStarting,
            enabled = isUp || isStarting || (ui.usable && !ui.passMissing),
            accent = accent,
            onCheckedChange = { on ->
                if (on) {
                    onStart(selectedApps.toList())
                } else {
                    onStop()
                }
            },
        )
    }
}

// Выбор приложений для прокси: загрузка списка, поле поиска,
// отфильтрованный список и кнопка подтверждения.
@Composable
private fun AppPicker(
    recommended: List<String>,
    initial: Set<String>,
    accent: Color,
    onDone: (Set<String>) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Список приложений читаем вне композиции, в IO-потоке.
    val appsState = produceState<List<AppRow>?>(initialValue = null, key1 = recommended) {
        value = withContext(Dispatchers.IO) { loadAppRows(context, recommended) }
    }
    // The selection stays local until the check button passes it to onDone; back discards it. It
    // uses plain remember, so unlike the query it is not restored after recreation.
    var selected by remember { mutableStateOf(initial) }
    // Запрос поиска переживает пересоздание экрана.
    var query by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Gs.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Gs.sGroup, vertical = Gs.sStep),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "Назад",
                    tint = Gs.textDim,
                )
            }
            Text(
                text = "ЧТО ГНАТЬ ЧЕРЕЗ ПРОКСИ",
                modifier = Modifier.weight(1f),
                color = accent,
                fontSize = Gs.textSmall,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp,
            )
            IconButton(onClick = { onDone(selected) }) {
                Icon(
                    Icons.Outlined.Check,
                    contentDescription = "Готово",
                    tint = accent,
                )
            }
        }

        // Three states: null while loading, an empty list when no app qualified, and otherwise the
        // search field with the filtered list.
        val apps = appsState.value
        when {
            apps == null -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = accent)
                    Spacer(Modifier.height(Gs.sGroup))
                    Text(
                        "Читаю список приложений…",
                        color = Gs.textDim,
                        fontSize = Gs.textSmall,
                    )
                }
            }
            apps.isEmpty() -> Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Приложений не нашлось",
                    color = Gs.textDim,
                    fontSize = Gs.textSmall,
                )
            }
            else -> {
                Box(
                    modifier = Modifier.padding(horizontal = Gs.sGroup),
                    contentAlignment = Alignment.TopStart,
                ) {
                    ProxyField(
                        "Поиск",
                        query,
                        "название или пакет",
                    ) { query = it }
                }
                // Фильтруем один раз на запрос — не на каждую recomposition списка.
                val visible = remember(apps, query) {
                    // The query is trimmed and matched case-insensitively against the label or the
                    // package. Example: 'MAPS' matches any package name containing 'maps'. A query
                    // of only spaces shows every app.
                    val q = query.trim()
                    if (q.isEmpty()) apps
                    else apps.filter {
                        it.label.contains(q, ignoreCase = true) ||
                            it.pkg.contains(q, ignoreCase = true)
                    }
                }
                // The message shows the query exactly as typed, spaces included.
                if (visible.isEmpty()) {
                    Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "Ничего не нашлось по «$query»",
                            color = Gs.textDim,
                            fontSize = Gs.textSmall,
                        )
                    }
                } else {
                    // Rows are keyed by package, so item identity follows each app when the filter
                    // changes which rows are visible.
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(
                            visible,
                            key = { it.pkg },
                        ) { app ->
                            val on = app.pkg in selected
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Builds a new set instead of changing the old one, so the
                                        // state sees a new value and the rows recompose with the
                                        // updated highlight.
                                        selected = if (app.pkg in selected) selected - app.pkg
                                        else selected + app.pkg
                                    }
                                    .heightIn(min = 52.dp)
                                    .padding(
                                        horizontal = Gs.sGroup,
                                        vertical = Gs.sStep,
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // With onClick set to null, the radio button only displays the
                                // state; the clickable row handles the toggle.
                                RadioButton(
                                    selected = on,
                                    onClick = null,
                                    colors = RadioButtonDefaults.colors(selectedColor = accent),
                                )
                                Spacer(Modifier.size(Gs.sStep))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        app.label,
                                        color = if (on) accent else Gs.textDim,
                                        fontSize = Gs.textSmall,
                                    )
                                    Text(
                                        app.pkg,
                                        color = Gs.textDim,
                                        fontSize = Gs.textMicro,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Edit form for the channel proxy. Fields start from the current settings, or from defaults (port
 * 1080, share 1, no host). The password always starts empty, and an empty password is sent as
 * null. Save requires a host and a port above 0. Delete is offered only when a host already exists
 * and sends enabled=false with emptied values. Both buttons call onDone, which returns to the
 * sheet.
 */
@Composable
private fun ProxyEditor(
    ui: ProxyUi?,
    channelId: Long,
    channelName: String,
    model: GsViewModel,
    accent: Color,
    onDone: () -> Unit,
    onClose: () -> Unit,
) {
    var hostValue by rememberSaveable { mutableStateOf(ui?.host ?: "") }
    var portValue by rememberSaveable { mutableStateOf((ui?.port ?: 1080).toString()) }
    var userValue by rememberSaveable { mutableStateOf(ui?.user ?: "") }
    var passwordValue by rememberSaveable { mutableStateOf("") }
    // The share mode matches the three rows below: 0 is nobody, 1 is own devices only, 2 is every
    // channel member.
    var share by rememberSaveable { mutableStateOf(ui?.share ?: 1) }
    // Recommended apps are kept as comma-separated text while editing and split back into a list
    // on save.
    var apps by rememberSaveable { mutableStateOf((ui?.apps ?: emptyList()).joinToString(", ")) }
    // hasConfig decides the password hint and whether the delete button is shown.
    val hasConfig = ui != null && ui.host.isNotEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Gs.bg)
            .verticalScroll(rememberScrollState())
            .padding(Gs.sSection),
        verticalArrangement = Arrangement.spacedBy(Gs.sGroup),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "ПРОКСИ ДЛЯ КАНАЛА",
                color = accent,
                fontSize = Gs.textSmall,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClose) {
                Icon(Icons.Default.Close, contentDescription = "закрыть", tint = Gs.textDim)
            }
        }

        Text(
            "Свой SOCKS5-сервер для канала «$channelName». Участники смогут пустить через него " +
            "выбранные приложения — каждый на своём устройстве и только с согласия.",
            color = Gs.textDim,
            fontSize = Gs.textSmall,
            lineHeight = 16.sp,
        )

        // Host and login are trimmed on each change, so leading and trailing spaces are dropped as
        // the user types.
        ProxyField("Адрес сервера", hostValue, "прокси.пример.ру") { hostValue = it.trim() }
        // Only digits are kept, and at most five of them. Example: typing '80a80' leaves '8080'.
        ProxyField("Порт", portValue, "1080") { portValue = it.filter { c -> c.isDigit() }.take(5) }
        ProxyField("Логин", userValue, "пусто — без авторизации") { userValue = it.trim() }
        // secret is set to true, so the password is masked.
        ProxyField(
            "Пароль", passwordValue,
            if (hasConfig) "не менять" else "пароль от прокси",
            true,
        ) { passwordValue = it }

        Text("КОМУ РАЗДАВАТЬ", color = accent, fontSize = Gs.textSmall, fontWeight = FontWeight.Bold)
        Column(verticalArrangement = Arrangement.spacedBy(Gs.sHalf)) {
            ShareRow("Никому — прокси выключен", share == 0, accent) { share = 0 }
            ShareRow("Только моим устройствам", share == 1, accent) { share = 1 }
            ShareRow("Всем участникам канала", share == 2, accent) { share = 2 }
        }
        // Warning shown only in the mode that sends the password to every member.
        if (share == 2) {
            Text(
                "Пароль от прокси уйдёт на устройства участников. Давай так только тем, " +
                "кому доверяешь: отозвать уже отданный пароль нельзя — только сменить его на самом прокси.",
                color = Gs.khaki,
                fontSize = Gs.textSmall,
                lineHeight = 16.sp,
            )
        }

        ProxyField(
            "Приложения", apps,
            "com.google.android.youtube, chrome.exe",
        ) { apps = it }
        Text(
            "Рекомендация участникам: что пускать через прокси. Через запятую. " +
            "Режим они выбирают сами — твой совет лишь отмечен точками в их списке приложений.",
            color = Gs.textDim,
            fontSize = Gs.textMicro,
            lineHeight = 15.sp,
        )

        Spacer(Modifier.height(Gs.sTight))
        // The host must be non-empty and the port must parse to a number above 0. An empty port or
        // '0' keeps save disabled.
        val canSave = hostValue.isNotEmpty() && (portValue.toIntOrNull() ?: 0) > 0
        // The 1080 fallback cannot apply while canSave holds, because the port already parsed.
        // kind is always 0 here. Apps are split on commas, trimmed, and empty items dropped: ' a,
        // ,b' gives [a, b].
        TextButton(
            onClick = {
                model.setChannelProxy(
                    channelId = channelId,
                    enabled = true,
                    share = share,
                    host = hostValue,
                    port = portValue.toIntOrNull() ?: 1080,
                    user = userValue,
                    pass = passwordValue.ifEmpty { null },
                    kind = 0,
                    apps = apps.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                )
                onDone()
            },
            enabled = canSave,
            modifier = Modifier.fillMaxWidth().tvFocusFrame(),
        ) {
            // The label colour depends only on the host, while the enabled state also checks the
            // port.
            Text("СОХРАНИТЬ", color = if (hostValue.isEmpty()) Gs.textDim else accent, fontWeight = FontWeight.Bold)
        }
        // Delete sends enabled=false, share 0, an empty host, port 0, an empty user, a null
        // password and no apps, then returns to the sheet.
        if (hasConfig) {
            TextButton(
                onClick = {
                    model.setChannelProxy(channelId, false, 0, "", 0, "", null, 0, emptyList())
                    onDone()
                },
                modifier = Modifier.fillMaxWidth().tvFocusFrame(),
            ) {
                Text("УДАЛИТЬ КОНФИГ", color = Gs.khaki, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * These accessors each return the current value of the given MutableState at the moment of the
 * call. saveProxyChannel uses them to read every field once.
 */
private fun hostText(state: MutableState<String>): String = state.value

private fun portText(state: MutableState<String>): String = state.value

private fun userText(state: MutableState<String>): String = state.value

private fun passwordText(state: MutableState<String>): String = state.value

private fun modeValue(state: MutableState<Int>): Int = state.value

/**
 * Writes a new share mode into the given state.
 */
private fun setModeValue(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun exceptionsText(state: MutableState<String>): String = state.value

/**
 * Reads every field's current state once, at save time, and always saves the proxy with enabled
 * set to true.
 */
private fun saveProxyChannel(
    model: GsViewModel,
    channelId: Long,
    ui: ProxyUi?,
    onDone: () -> Unit,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    userState: MutableState<String>,
    passwordState: MutableState<String>,
    modeState: MutableState<Int>,
    exceptionsState: MutableState<String>,
) {
    val host = hostText(hostState)
    // A port that is not a number falls back to 1080.
    val port = portText(portState).toIntOrNull() ?: 1080
    val username = userText(userState)
    val password = passwordText(passwordState).takeIf { it.isNotEmpty() }
    // kind is taken from the existing settings, or 0 when there are none.
    val kind = ui?.kind ?: 0
    // The apps text here is split on both commas and newlines. Example: 'a' and 'b' on separate
    // lines followed by ', c' gives [a, b, c].
    model.setChannelProxy(
        channelId = channelId,
        enabled = true,
        kind = kind,
        host = host,
        port = port,
        user = username,
        pass = password,
        share = modeValue(modeState),
        apps = exceptionsText(exceptionsState)
            .split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() },
    )
    // Called only after setChannelProxy returns.
    onDone()
}

/**
 * A labelled single-line field on a card. The caller owns the value and gets every edit through
 * onChange, so trimming and digit filtering happen at the call site. secret switches on password
 * masking. The container colours are transparent, so the card background shows through.
 */
@Composable
private fun ProxyField(
    label: String,
    value: String,
    hint: String,
    secret: Boolean = false,
    onChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Gs.panel, Gs.shapeCard)
            .padding(horizontal = Gs.sGroup, vertical = Gs.sStep),
        verticalArrangement = Arrangement.spacedBy(Gs.sHair),
    ) {
        Text(label, color = Gs.textDim, fontSize = Gs.textMicro)
        TextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(hint, color = Gs.textDim, fontSize = Gs.textSmall) },
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedTextColor = Gs.text,
                unfocusedTextColor = Gs.text,
            ),
        )
    }
}

/**
 * A full-width row that calls onClick when clicked; selected only changes the dot and text colors.
 */
@Composable
private fun ShareRow(label: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    // clip is applied before clickable, so the click ripple stays inside the card's rounded shape.
    val shape = Gs.shapeCard
    // Точка-индикатор и текст: при selected — accent и основной цвет текста, иначе приглушённые цвета.
    Row(
        modifier = Modifier.fillMaxWidth().clip(shape).background(Gs.panel, shape).tvFocusFrame(shape).clickable(onClick = onClick).padding(horizontal = Gs.sGroup, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(if (selected) accent else Gs.extreme, CircleShape))
        Spacer(Modifier.width(Gs.sGroup))
        Text(label, color = if (selected) Gs.text else Gs.textDim, fontSize = Gs.textSmall)
    }
}

/**
 * An empty set reads as all apps; otherwise it shows the count. Example: three packages show 3.
 */
private fun appListSummary(apps: Set<String>): String =
    if (apps.isEmpty()) "Все приложения"
    else "Выбрано приложений: ${apps.size}"

/**
 * Consent variant. It has a switch bound to the caller's consent flag, plus an app summary with an
 * 'all' button and an 'apps' button. The app set starts from preferences under plain remember, and
 * every change is saved at once. AppListSheet is emitted after the column only while appListOpen
 * is true.
 */
@Composable
fun ProxySheet(
    ui: ProxyUi,
    model: GsViewModel,
    proxyState: ProxyBridge.State,
    consent: Boolean,
    accent: Color,
    onGrantProxy: (List<String>) -> Unit,
    onRevokeProxy: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current

    // Приложения страховки: prefs → состояние. Пустой = весь хотспот.
    var apps by remember { mutableStateOf(loadProxyApps(context)) }
    var appListOpen by remember { mutableStateOf(false) }

    /**
     * Приняли выбор — в prefs и состояние. Пустой список = весь хотспот.
     */
    val onAppsSelected = { selected: Set<String> ->
        apps = selected
        saveProxyApps(context, selected)
        appListOpen = false
    }
    /** Сброс выбора к «весь хотспот». */
    val clearApps = {
        apps = emptySet()
        saveProxyApps(context, emptySet())
    }

    // Turning on records consent for the channel, stores the current set again, and passes it to
    // onGrantProxy. Turning off records the withdrawal and calls onRevokeProxy. consent comes from
    // the caller, so the switch changes only when the caller passes a new value.
    val onConsentChanged = { it: Boolean ->
        if (it) {
            model.setProxyConsent(ui.channelId, true)
            saveProxyApps(context, apps)
            onGrantProxy(apps.toList())
        } else {
            model.setProxyConsent(ui.channelId, false)
            onRevokeProxy()
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Gs.sGroup),
        verticalArrangement = Arrangement.spacedBy(Gs.sGroup),
    ) {
        ProxyHeader(color = accent, onClose = onClose)

        // Живой статус туннеля под шапкой.
        TunnelStatus(state = proxyState, color = accent)

        // Always enabled; its checked state is whatever consent the caller passes.
        ProxyToggleRow(
            title = "Обход блокировок",
            subtitle = "Канал, мут, кик, бан работают в любом случае.",
            checked = consent,
            enabled = true,
            accent = accent,
            onCheckedChange = onConsentChanged,
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                appListSummary(apps),
                Modifier.weight(1f),
                color = accent,
                fontSize = Gs.textSmall,
            )
            // Clears and stores the set only. Consent and any running tunnel are left alone, and
            // the new set is used at the next grant.
            TextButton(onClick = clearApps) { Text("Все") }
            TextButton(onClick = { appListOpen = true }) { Text("Приложения") }
        }
    }

    // The picker opens with no recommendations and the first accent preset. Apply goes through
    // onAppsSelected, which stores the set and closes the picker; dismiss closes it with the set
    // unchanged.
    if (appListOpen) {
        AppListSheet(
            selected = apps,
            onDismiss = { appListOpen = false },
            onApply = onAppsSelected,
        )
    }
}

/** Шапка экрана: заголовок и кнопка закрытия. */
@Composable
private fun ProxyHeader(color: Color, onClose: () -> Unit) {
    // The title takes the remaining width, so the close button sits at the end of the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "ПРОКСИ КАНАЛА",
            Modifier.weight(1f),
            color = color,
            fontSize = Gs.textSmall,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )
        IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, contentDescription = null)
        }
    }
}

/** Строка состояния туннеля: индикатор фазы и подпись. */
@Composable
private fun TunnelStatus(state: ProxyBridge.State, color: Color) {
    // The target address is shown only in the up phase, and only when a target is set.
    val where = state.target?.address
    // This when is used as an expression over the four phases, so a new phase would need a case
    // here and in the tint choice below.
    val text = when (state.phase) {
        ProxyBridge.Phase.UP -> if (where != null) "Туннель поднят · $where" else "Туннель поднят"
        ProxyBridge.Phase.STARTING -> "Поднимаю туннель…"
        // FAILED and OFF show the bridge's reason text when it is set, and fall back to fixed
        // wording otherwise.
        ProxyBridge.Phase.FAILED -> state.reason ?: "Туннель не поднялся"
        ProxyBridge.Phase.OFF -> state.reason ?: "Туннель выключен"
    }
    // UP сохраняет переданный цвет, остальные фазы — свои.
    val tint = when (state.phase) {
        ProxyBridge.Phase.UP -> color
        ProxyBridge.Phase.STARTING -> Gs.khaki
        ProxyBridge.Phase.FAILED -> Gs.red
        ProxyBridge.Phase.OFF -> Gs.textDim
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(Gs.panel, Gs.shapeCard)
            .padding(horizontal = Gs.sGroup, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small spinner appears only while starting; every other phase shows a dot in the phase
        // colour.
        if (state.phase == ProxyBridge.Phase.STARTING) {
            CircularProgressIndicator(Modifier.size(12.dp), color = tint, strokeWidth = 2.dp)
        } else {
            Box(Modifier.size(10.dp).background(tint, CircleShape))
        }
        Spacer(Modifier.width(Gs.sGroup))
        Text(text, color = tint, fontSize = Gs.textSmall, lineHeight = 17.sp)
    }
}

/**
 * Forwards title, state, enabled flag and callback unchanged to GsToggleRow. Both ProxySheet
 * variants use it for their on/off switch.
 */
@Composable
private fun ProxyToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    accent: Color,
    onCheckedChange: (Boolean) -> Unit,
) {
    GsToggleRow(
        title,
        checked,
        accent,
        subtitle = subtitle,
        enabled = enabled,
        onCheckedChange = onCheckedChange,
    )
}

/** Выбор приложений поверх листа согласия: тот же [AppPicker]. */
@Composable
private fun AppListSheet(selected: Set<String>, onDismiss: () -> Unit, onApply: (Set<String>) -> Unit) =
    AppPicker(emptyList(), selected, Gs.accentPresets[0].second, onApply, onDismiss)

