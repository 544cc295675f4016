package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.ProxyUi
import ru.brivoro.app.vpn.ProxyBridge

/**
 * Sheet for a channel's proxy. It shows a wait or empty state until ui arrives, then offers the
 * editor, the app picker, or the main view with the tunnel toggle. Starting and stopping the
 * tunnel are left to onStart and onStop.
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
    val isUp = bridge.phase == ProxyBridge.Phase.UP
    val isStarting = bridge.phase == ProxyBridge.Phase.STARTING
    // An empty set means "all phone traffic", not "nothing selected". The initial value is taken
    // once; after that the saveable state wins over proxyApps(context).
    var selectedApps by rememberSaveable { mutableStateOf(proxyApps(context)) }
    var showPicker by rememberSaveable { mutableStateOf(false) }
    var editing by rememberSaveable { mutableStateOf(false) }

    // Настроек прокси у канала нет — спрашиваем у сервера дважды, с паузой,
    // и всё это время показываем ожидание.
    val asking = remember(channelId) { mutableStateOf(ui == null) }
    // Bumping this counter is the only way to rerun the two requests for the same channel. Both it
    // and asking are remembered per channelId, so switching channel starts a fresh wait.
    val retries = remember(channelId) { mutableIntStateOf(0) }
    // Keyed on ui != null rather than on ui itself, so settings arriving mid-wait restart the
    // effect, cancel the pending delays and clear the spinner at once. With no answer the wait
    // lasts 3 s + 4 s = 7 s.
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
        // This only ever sets editing to true. Since editing is saveable, the editor stays open
        // across recreation until onDone clears it.
        if (!asking.value && ui == null && canManage) editing = true
    }

    // The editor replaces the whole sheet. The early return keeps the rest of the layout and its
    // effects out of composition while editing.
    if (editing) {
        ProxyEditor(
            ui = ui,
            channelId = channelId,
            channelName = channelName,
            vm = vm,
            accent = accent,
            onDone = { editing = false },
            onClose = onClose,
        )
        return
    }

    // No-settings view. It is not scrollable and has no app selection, since ui.apps is not
    // available yet.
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
            // Tunnel status and the stop button are kept here too, so a tunnel that is already
            // running can be stopped even while this channel has no settings. A non-null reason
            // keeps the last failure visible while the tunnel is down.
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

    val picker = showPicker
    if (picker) {
        AppPicker(
            apps = ui.apps,
            selected = selectedApps,
            accent = accent,
            onPicked = {
                selectedApps = it
                context.proxyAppPrefs()
                    .edit().putStringSet(proxyAppsKey, it).apply()
                showPicker = false
            },
            onDismiss = { showPicker = false },
        )
        return
    }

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
            if (ui.user.isNotEmpty()) {
                Text(
                    "вход по логину «${ui.user}»",
                    color = Gs.textDim,
                    fontSize = Gs.textMicro,
                )
            }
        }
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
        Column(verticalArrangement = Arrangement.spacedBy(Gs.sHalf)) {
            ShareRow(
                label = "Весь трафик телефона (надёжнее)",
                checked = selectedApps.isEmpty(),
                accent = accent,
                onClick = {
                    selectedApps = emptySet()
                    context.proxyAppPrefs()
                        .edit().putStringSet(proxyAppsKey, emptySet()).apply()
                },
            )
            ShareRow(
                label = "Только выбранные приложения",
                checked = selectedApps.isNotEmpty(),
                accent = accent,
                onClick = {
                    if (selectedApps.isEmpty()) showPicker = true
                },
            )
        }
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
            // Both the state and the polling loop live inside the isUp branch. Leaving UP removes
            // them from composition, which cancels the loop and drops the last stats string.
            var stats by remember { mutableStateOf("") }
            LaunchedEffect(Unit) {
                while (true) {
                    // Any exception from the bridge becomes an empty string, so a failed read
                    // hides the line instead of ending the loop.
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
        if (canManage) {
            TextButton(
                { editing = true },
                modifier = Modifier.fillMaxWidth().tvFocusFrame(),
            ) {
                Text("ИЗМЕНИТЬ ПРОКСИ КАНАЛА", color = accent)
            }
        }
        Spacer(Modifier.height(Gs.sTight))

        // Tunnel phase takes priority over the selection summary. The selection is only described
        // while the tunnel is idle.
        val status = when {
            isStarting -> "поднимаю туннель…"
            isUp -> "туннель работает"
            selectedApps.isEmpty() -> "весь трафик телефона"
            else -> "выбранные приложения: ${selectedApps.size}"
        }
        ProxyToggleRow(
            label = "Пускать мой трафик через него",
            status = status,
            checked = isUp || isStarting,
            enabled = isUp || isStarting || (ui.usable && !ui.passMissing),
            accent = accent,
            onToggle = { on ->
                if (on) {
                    // Passes a snapshot of the current selection. An empty list is the "all
                    // traffic" case described above.
                    onStart(selectedApps.toList())
                } else {
                    onStop()
                }
            },
        )
    }
}
