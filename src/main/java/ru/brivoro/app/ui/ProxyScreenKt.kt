package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ProxyUi
import ru.brivoro.app.vpn.ProxyBridge

/**
 * An empty set reads as "all"; for example, two packages give "Выбрано приложений: 2".
 */
private fun appListSummary(apps: Set<String>): String =
    if (apps.isEmpty()) "Все приложения"
    else "Выбрано приложений: ${apps.size}"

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

    // Consent is stored per channel in the model. The switch shows the caller's consent value, not
    // local state, so it flips only once that value changes.
    val onConsentChanged = { it: Boolean ->
        if (it) {
            model.setProxyConsent(ui.channelId, true)
            // Save before granting so the stored list always matches the one the tunnel is started
            // with; an empty list means the whole hotspot.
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
            TextButton(onClick = clearApps) { Text("Все") }
            TextButton(onClick = { appListOpen = true }) { Text("Приложения") }
        }
    }

    // The picker opens with the current selection and closes on dismiss or apply.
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
    val where = state.target?.where
    val text = when (state.phase) {
        // With no target or no where, UP shows the bare label.
        ProxyBridge.Phase.UP -> if (where != null) "Туннель поднят · $where" else "Туннель поднят"
        ProxyBridge.Phase.STARTING -> "Поднимаю туннель…"
        // A reason, when present, replaces the default text for FAILED and OFF; UP and STARTING
        // ignore it.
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
        // Only STARTING gets a spinner; every other phase shows a static dot in the phase colour.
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
 * Passes through to GsToggleRow unchanged.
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
