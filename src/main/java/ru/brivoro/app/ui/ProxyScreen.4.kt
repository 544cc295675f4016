package ru.brivoro.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ProxyUi

@Composable
fun ProxyScreen(
    model: GsViewModel,
    onManageRouters: () -> Unit = {},
    onBack: () -> Unit,
) {
    val state by model.state.collectAsStateWithLifecycle()
    val accent = Gs.neon

    // Режим: вкладки по каналам, внутри — подпбары.
    var channelTab by rememberSaveable { mutableStateOf(-1L) } // -1 = «Основные»
    var screen by rememberSaveable { mutableStateOf(ProxyScreenKind.MAIN) }

    // Системная «назад» поэтапно: подэкран → список → системный выход назад.
    BackHandler(enabled = screen != ProxyScreenKind.MAIN) {
        screen = ProxyScreenKind.MAIN
    }

    // Редактор серверного proxy (основной), под-экраны maps/channels, экран каналов.
    var editingGlobal by rememberSaveable { mutableStateOf(false) }
    // Вкладка, для которой автопереход уже сработал; сбрасывается при смене вкладки
    // или эффективного claim.
    var autoRedirectedFor by rememberSaveable(channelTab, state.myEffectiveClaim?.cid) {
        mutableStateOf(-1L)
    }
    var showScreen by rememberSaveable { mutableStateOf(false) }

    // Автопереход на карту этой вкладки ТОЛЬКО если её редирект — с назначением
    // (myEffectiveClaim), а не идёт просто по seat независимо.
    LaunchedEffect(screen, channelTab, state.myEffectiveClaim?.cid) {
        // The auto-jump fires only from MAIN, never on the «Основные» tab (-1), and at most once
        // per tab until the keys above change.
        if (screen != ProxyScreenKind.MAIN || channelTab == -1L || channelTab == autoRedirectedFor)
            return@LaunchedEffect
        // With no claim this becomes -1, which cannot match: tab -1 has already returned above.
        val effectiveCid = state.myEffectiveClaim?.cid ?: -1
        // The tab must match the claimed cid and a seat must exist (>= 0). A redirect that only
        // follows the seat does not trigger the jump.
        if (channelTab == effectiveCid && state.myEffectiveSeat >= 0) {
            autoRedirectedFor = channelTab
            screen = ProxyScreenKind.MAPS
        }
    }

    BoxWithConciergeLayer(
        model = model,
        accent = accent,
        screenContext = "ProxyScreen",
        warmth = Gs.WARMTH_MAI,
        activeCid = null,
    ) {
        Column(modifier = Modifier.fillMaxSize().background(Gs.bg)) {
            // The top bar mirrors system back: on MAIN it leaves the screen, otherwise it returns
            // to MAIN.
            SubBackBar("PROXY-СТРИМ", accent, if (screen == ProxyScreenKind.MAIN) onBack else ({ screen = ProxyScreenKind.MAIN }))
            ProxyGlobalCapacityBanner(state.proxyGlobalCapacity, state.proxy, accent, onManageRouters = onManageRouters)
            ProxySubTabBar(active = screen, accent = accent, onSelect = { it: ProxyScreenKind -> screen = it })

            // `all` is true on an empty list, so the `any` check requires at least one non-virtual
            // channel. With only playlists this is false.
            val allChannelsActive = state.channels
                .filter { !it.isVirtualPlaylist }
                .all { c -> (model.channelProxyCaps(c).primary as? RouteClaim)?.enabled == true }
                && state.channels.any { !it.isVirtualPlaylist }

            if (screen == ProxyScreenKind.ALL_MANAGE) {
                ProxyAllChannelsPlaceholder(accent)
            } else if (screen != ProxyScreenKind.MAIN && showScreen && channelTab != -1L) {
                val channel = state.channels.find { !it.isVirtualPlaylist && it.id == channelTab }.let {
                    if (channelTab != -1L && channelTab != -2L) state.currentChannel?.takeIf { c -> c.id == channelTab } else null
                }
                val picker: (@Composable () -> Unit) = {
                    ProxyColumnHeader("КАРТА РОУТИНГА", accent)
                    if (!state.proxy.configured) {
                        Text("Сначала добавьте основную карту — альтернативная откажет без retreat.", color = Gs.khaki, fontSize = Gs.textSmall, modifier = Modifier.padding(horizontal = 2.dp, vertical = 4.dp))
                    }
                    val maxB = maxBranchesFor(channel, model, state)
                    val reason = channel?.let { model.brancheslessReason(it, state.proxy, state.proxyGlobalCapacity, BranchKind.PROXY, maxBranches = maxB) }
                    FallbackPicker(state.proxy, allChannelsActive, accent, reason, model, channel)
                }
                // screen and showScreen change together. Returning to MAIN also clears showScreen.
                ProxySubScreen(screen, allChannelsActive, accent, picker) { screen = it; showScreen = it != ProxyScreenKind.MAIN }
            } else {
                model.refreshAll()
                // Tab -2 holds the server-wide proxy form. Its fallback link switches to
                // «Основные» and opens FALLBACK.
                if (channelTab == -2L) {
                    ProxyGlobalFormIn(
                        model = model, state = state, accent = accent,
                        listState = remember { LazyListState() },
                        showKindBadge = false,
                        onShowFallbackRe = {
                            model.refreshAll()
                            channelTab = -1
                            screen = ProxyScreenKind.FALLBACK
                        },
                    )
                } else {
                    // channel stays null unless currentChannel is the selected tab. isGlobal is
                    // set for tab -1.
                    ProxyChannelForm(
                        model = model, state = state,
                        channel = state.currentChannel?.takeIf { it.id == channelTab },
                        isGlobal = channelTab == -1L,
                        accent = accent,
                        listState = remember { LazyListState() },
                    )
                }
            }
        }

        // The editor is drawn after the column inside the same layer, so it covers the list.
        if (editingGlobal) {
            // An unconfigured proxy is passed as null, so the editor starts empty with port 1080.
            ProxyEditor(
                ui = state.proxy.takeIf { it.configured },
                channelId = channelTab,
                channelName = "ВСЕ КАНАЛЫ",
                model = model,
                accent = Gs.neon,
                onDone = {},
                onClose = { editingGlobal = false },
            )
        }
    }
}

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
    // Fields are seeded from ui only on first composition and survive configuration changes. A
    // later change to ui does not refill them.
    var hostValue by rememberSaveable { mutableStateOf(ui?.host ?: "") }
    var portValue by rememberSaveable { mutableStateOf((ui?.port ?: 1080).toString()) }
    var userValue by rememberSaveable { mutableStateOf(ui?.user ?: "") }
    // The password is never prefilled. Leaving it empty sends null (see save), and the hint then
    // reads «не менять».
    var passwordValue by rememberSaveable { mutableStateOf("") }
    var share by rememberSaveable { mutableStateOf(ui?.share ?: 1) }
    var apps by rememberSaveable { mutableStateOf((ui?.apps ?: emptyList()).joinToString(", ")) }
    // hasConfig needs a non-empty host. It switches the password hint and shows the delete button.
    val hasConfig = ui != null && ui.host.isNotEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Gs.bg)
            .verticalScroll(rememberScrollState())
            .padding(Gs.SSection),
        verticalArrangement = Arrangement.spacedBy(Gs.SGroup),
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

        // Trimming on every keystroke means leading or trailing spaces can never be typed.
        ProxyField("Адрес сервера", hostValue, "прокси.пример.ру") { hostValue = it.trim() }
        // Non-digits are dropped and the input is capped at five characters. For example,
        // "80a80b1" becomes "80801".
        ProxyField("Порт", portValue, "1080") { portValue = it.filter { c -> c.isDigit() }.take(5) }
        ProxyField("Логин", userValue, "пусто — без авторизации") { userValue = it.trim() }
        ProxyField(
            "Пароль", passwordValue,
            if (hasConfig) "не менять" else "пароль от прокси",
            true,
        ) { passwordValue = it }

        Text("КОМУ РАЗДАВАТЬ", color = accent, fontSize = Gs.textSmall, fontWeight = FontWeight.Bold)
        Column(verticalArrangement = Arrangement.spacedBy(Gs.SHalf)) {
            ShareRow("Никому — прокси выключен", share == 0, accent) { share = 0 }
            ShareRow("Только моим устройствам", share == 1, accent) { share = 1 }
            ShareRow("Всем участникам канала", share == 2, accent) { share = 2 }
        }
        // The warning is shown only when sharing with all channel members.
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

        Spacer(Modifier.height(Gs.STight))
        // Saving needs a host and a port above zero. An empty field or "0" keeps the button
        // disabled.
        val canSave = hostValue.isNotEmpty() && (portValue.toIntOrNull() ?: 0) > 0
        TextButton(
            onClick = {
                model.setChannelProxy(
                    channelId = channelId,
                    enabled = true,
                    share = share,
                    host = hostValue,
                    port = portValue.toIntOrNull() ?: 1080,
                    user = userValue,
                    password = passwordValue.ifEmpty { null },
                    leaveInMs = 0,
                    apps = apps.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                )
                onDone()
            },
            enabled = canSave,
            modifier = Modifier.fillMaxWidth().tvFocusFrame(),
        ) {
            Text("СОХРАНИТЬ", color = if (hostValue.isEmpty()) Gs.textDim else accent, fontWeight = FontWeight.Bold)
        }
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

@Composable
private fun ProxyField(
    label: String,
    value: String,
    hint: String,
    masked: Boolean = false,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        placeholder = { Text(hint, color = Gs.textDim) },
        singleLine = true,
        visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Gs.inputBg,
            unfocusedContainerColor = Gs.inputBg,
            focusedBorderColor = Gs.inputBorder,
            unfocusedBorderColor = Gs.inputBorderIdle,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Строка выбора: RadioButton + подпись.
 *
 *  Фокусируется только RadioButton, Row НЕ кликабелен — иначе на D-pad это два
 *  фокус-стопа с двойной рамкой на один пункт. */
@Composable
private fun ShareRow(label: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        RadioButton(
            selected = selected, onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = accent, unselectedColor = Gs.textDim,
            ),
            modifier = Modifier.tvFocusFrame(),
        )
        Text(label, color = Gs.textBright, fontSize = Gs.textSmall)
    }
}
