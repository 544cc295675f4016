package ru.brivoro.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.brivoro.app.BuildConfig
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.broadcast.BroadcastQuality
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.fitImage
import ru.brivoro.app.voice.VoiceService

/**
 * Настройки: список разделов [SettingsSection]; раздел открывается на весь экран. «Назад»
 * (стрелка или системная) из раздела ведёт к списку, из списка — [onBack].
 * [crash] — запись о падении для «О программе» (GsApp.takeCrash), если была.
 */
@Composable
fun SettingsScreen(snap: Snapshot, vm: GsViewModel, accent: Color, crash: String?, onBack: () -> Unit) {
    var section by rememberSaveable { mutableStateOf<SettingsSection?>(null) }
    val back: () -> Unit = { if (section != null) { section = null } else onBack() }
    BackHandler(onBack = back)
    Column(Modifier.fillMaxSize().background(Gs.bg)) {
        Row(
            Modifier.fillMaxWidth().background(Gs.panel).padding(horizontal = Gs.sTight, vertical = Gs.sTight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GsIconButton(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", Gs.text, onClick = back)
            Text(section?.title ?: "Настройки", color = Gs.text, fontSize = Gs.textTitle, fontWeight = FontWeight.Bold)
        }
        val open = section
        if (open == null) {
            LazyColumn(Modifier.fillMaxSize()) {
                items(SettingsSection.entries) { s ->
                    Row(
                        Modifier.fillMaxWidth().tvFocusFrame().clickable { section = s }.padding(Gs.sSection),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(s.icon, null, tint = accent)
                        Spacer(Modifier.width(Gs.sGroup))
                        Text(s.title, color = Gs.text, fontSize = Gs.textBody, modifier = Modifier.weight(1f))
                        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = Gs.textDim)
                    }
                    MsRowDivider()
                }
            }
            return@Column
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = Gs.sGroup)) {
            when (open) {
                SettingsSection.Sound -> SoundSection(accent)
                SettingsSection.Mic -> MicSection(accent)
                SettingsSection.Stream -> StreamSection(accent)
                SettingsSection.Chat -> ChatSection(accent)
                SettingsSection.Notif -> NotifSection(accent)
                SettingsSection.Profile -> ProfileSection(snap, vm, accent)
                SettingsSection.Account -> AccountSection(snap, vm, accent)
                SettingsSection.Feedback -> FeedbackSection(vm, accent)
                SettingsSection.About -> AboutSection(crash, accent)
            }
        }
    }
}

/** Ссылка-действие: текст акцентом. */
@Composable
internal fun SetLink(text: String, accent: Color, onClick: () -> Unit) {
    Text(
        text, color = accent, fontSize = Gs.textSmall, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.tvFocusFrame(Gs.shapeTight).clickable(onClick = onClick).padding(vertical = Gs.sTight),
    )
}

/** Пишет настройку в "gs" и передаёт звук и уведомления ядру ([AudioPrefs.apply]). */
private fun applyPref(ctx: Context, syncCore: Boolean = false, write: SharedPreferences.Editor.() -> Unit = {}) {
    ctx.getSharedPreferences("gs", Context.MODE_PRIVATE).edit().apply(write).apply()
    AudioPrefs.apply(ctx, syncCore)
}

@Composable
private fun prefs(): SharedPreferences {
    val ctx = LocalContext.current
    return remember { ctx.getSharedPreferences("gs", Context.MODE_PRIVATE) }
}

/** Переключатель настройки [key]; [then] — после записи. */
@Composable
private fun PrefToggle(key: String, def: Boolean, title: String, accent: Color, subtitle: String? = null, then: (Boolean) -> Unit) {
    val p = prefs()
    var on by remember { mutableStateOf(p.getBoolean(key, def)) }
    GsToggleRow(title, on, accent, subtitle) {
        on = it
        p.edit().putBoolean(key, it).apply()
        then(it)
    }
}

/** Ползунок с подписью значения; [onDone] — когда палец отпущен. */
@Composable
private fun PrefSlider(
    title: String, initial: Float, range: ClosedFloatingPointRange<Float>, steps: Int, accent: Color,
    label: (Float) -> String, onChange: (Float) -> Unit = {}, onDone: (Float) -> Unit,
) {
    var v by remember { mutableFloatStateOf(initial.coerceIn(range)) }
    Column(Modifier.fillMaxWidth().padding(horizontal = Gs.sGroup, vertical = Gs.sTight)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = Gs.text, fontSize = Gs.textBody, modifier = Modifier.weight(1f))
            Text(label(v), color = accent, fontSize = Gs.textSmall, fontWeight = FontWeight.Bold)
        }
        Slider(
            value = v, onValueChange = { v = it; onChange(it) }, valueRange = range, steps = steps,
            onValueChangeFinished = { onDone(v) },
            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent, inactiveTrackColor = Gs.panelLight),
            modifier = Modifier.semantics { contentDescription = title },
        )
    }
}

private fun percent(v: Float) = "${(v * 100).roundToInt()}%"

@Composable
private fun fieldColors(accent: Color) = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Gs.text, unfocusedTextColor = Gs.text, focusedBorderColor = accent,
    unfocusedBorderColor = Gs.panelLight, focusedLabelColor = accent, unfocusedLabelColor = Gs.textDim, cursorColor = accent,
)

@Composable
private fun SoundSection(accent: Color) {
    val ctx = LocalContext.current
    val p = prefs()
    MsSectionHeader("ГРОМКОСТЬ", accent)
    PrefSlider("Общая громкость", p.getFloat("master", AudioPrefs.DEF_MASTER), 0f..2f, 19, accent, ::percent) {
        applyPref(ctx) { putFloat("master", it) }
    }
    PrefSlider("Сигналы эфира", p.getFloat("beep", AudioPrefs.DEF_BEEP), 0f..1f, 19, accent, ::percent) {
        applyPref(ctx) { putFloat("beep", it) }
    }
    MsSectionHeader("ВЫВОД", accent)
    PrefToggle("speaker", true, "Громкая связь", accent, "Выключи — звук пойдёт в наушник") { VoiceService.setSpeaker(ctx, it) }
}

@Composable
private fun MicSection(accent: Color) {
    val ctx = LocalContext.current
    val p = prefs()
    Column(Modifier.fillMaxWidth().padding(horizontal = Gs.sGroup, vertical = Gs.sStep)) {
        with(MicSectionContent(accent)) { content() }
    }
    PrefSlider("Усиление", p.getFloat("mic_gain", AudioPrefs.DEF_MIC_GAIN), 0f..3f, 29, accent, { "×%.1f".format(it) }) {
        applyPref(ctx) { putFloat("mic_gain", it) }
    }
    MsSectionHeader("ПЕРЕДАЧА", accent)
    PrefToggle("vox", AudioPrefs.DEF_VOX, "Передача голосом (VOX)", accent, "Эфир открывается, когда говоришь") { applyPref(ctx) }
    PrefSlider("Порог VOX", p.getFloat("vox_thr", AudioPrefs.DEF_VOX_THR), 0.005f..0.2f, 0, accent, { "%.3f".format(it) }) {
        applyPref(ctx) { putFloat("vox_thr", it) }
    }
    PrefSlider("Удержание VOX", p.getInt("vox_hang", AudioPrefs.DEF_VOX_HANG).toFloat(), 200f..3000f, 27, accent,
        { "${it.roundToInt()} мс" }) { applyPref(ctx) { putInt("vox_hang", it.roundToInt()) } }
    MsSectionHeader("ОБРАБОТКА", accent)
    PrefToggle("ns", true, "Шумоподавление", accent) { applyPref(ctx) }
    PrefToggle("agc", true, "Автоуровень", accent) { applyPref(ctx) }
    PrefToggle("hp", true, "Срез низких частот", accent) { applyPref(ctx) }
    PrefToggle("echo", false, "Подавление эха", accent) { applyPref(ctx) }
    MsSectionHeader("СЕТЬ", accent)
    var latency by remember { mutableStateOf(runCatching { CoreBridge.get().voiceLatencyDetail() }.getOrDefault("")) }
    PrefSlider("Буфер от рывков сети", p.getInt("jitter", AudioPrefs.DEF_JITTER).toFloat(), 20f..200f, 17, accent,
        { "${it.roundToInt()} мс" }) {
        applyPref(ctx) { putInt("jitter", it.roundToInt()) }
        latency = runCatching { CoreBridge.get().voiceLatencyDetail() }.getOrDefault("")
    }
    Text("Задержка: $latency", color = Gs.textDim, fontSize = Gs.textSmall, modifier = Modifier.padding(horizontal = Gs.sGroup))
}

@Composable
private fun StreamSection(accent: Color) {
    val ctx = LocalContext.current
    val p = prefs()
    val start = remember { BroadcastQuality.load(ctx); BroadcastQuality.level.coerceIn(0, 5) }
    MsSectionHeader("КАЧЕСТВО", accent)
    PrefSlider("Качество трансляции", start.toFloat(), 0f..5f, 4, accent,
        { BroadcastQuality.screen().let { (w, fps) -> "$w px · $fps к/с" } },
        onChange = { BroadcastQuality.level = it.roundToInt() }) { p.edit().putInt("vq", it.roundToInt()).apply() }
    Text("Камера: ${BroadcastQuality.cameraFps()} к/с", color = Gs.textDim, fontSize = Gs.textSmall,
        modifier = Modifier.padding(horizontal = Gs.sGroup))
}

@Composable
private fun ColumnScope.ChatSection(accent: Color) {
    val ctx = LocalContext.current
    val p = prefs()
    PrefToggle("chat_hist", true, "Хранить историю чата", accent, "На этом устройстве") { applyPref(ctx) }
    PrefSlider("Место под историю", p.getFloat("chat_gb", 1.0f), 0.5f..10f, 18, accent, { "%.1f ГБ".format(it) }) {
        applyPref(ctx) { putFloat("chat_gb", it) }
    }
    MsSectionHeader("ЭКРАН", accent)
    OpenDisplaySettingsContent(ctx, accent)
}

@Composable
private fun NotifSection(accent: Color) {
    val ctx = LocalContext.current
    val sync: (Boolean) -> Unit = { applyPref(ctx, syncCore = true) }
    MsSectionHeader("О ЧЁМ", accent)
    PrefToggle("notify_channel_messages", true, "Сообщения в каналах", accent, then = sync)
    PrefToggle("notify_mentions_only", false, "Только упоминания", accent, "Из каналов — лишь где есть твой @ник", sync)
    PrefToggle("notify_dm", true, "Личные сообщения", accent, then = sync)
    MsSectionHeader("КАК", accent)
    PrefToggle("notify_sound", true, "Звук", accent, then = sync)
    PrefToggle("notify_vibrate", true, "Вибрация", accent, then = sync)
    PrefToggle("notify_dnd_in_call", false, "Не беспокоить в эфире", accent, "Пока включён голос", sync)
}

@Composable
private fun ProfileSection(snap: Snapshot, vm: GsViewModel, accent: Color) {
    val ctx = LocalContext.current
    val p = prefs()
    val scope = rememberCoroutineScope()
    val cropSrc = remember { mutableStateOf<Bitmap?>(null) }
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickAvatarCrop(ctx, uri, cropSrc) }
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = Gs.sGroup), verticalArrangement = Arrangement.spacedBy(Gs.sStep)) {
        with(ProfileAvatarCard(snap, pickAvatar, accent, scope, ctx, vm)) { SetCardContent() }
        // Ник уходит серверу при следующем подключении (лобби, SessionWatcher); пустой — ник по умолчанию.
        var nick by remember { mutableStateOf(p.getString("nick", null).orEmpty()) }
        OutlinedTextField(
            value = nick, singleLine = true, label = { Text("Ник") }, colors = fieldColors(accent), modifier = Modifier.fillMaxWidth(),
            onValueChange = { v ->
                nick = v
                p.edit().apply { if (v.isBlank()) remove("nick") else putString("nick", v.trim()) }.apply()
            },
        )
        Text("Новый ник — со следующего подключения", color = Gs.textDim, fontSize = Gs.textSmall)
        var bio by rememberSaveable(snap.accountBio) { mutableStateOf(snap.accountBio.orEmpty()) }
        OutlinedTextField(
            value = bio, onValueChange = { bio = it }, label = { Text("О себе") }, minLines = 2,
            colors = fieldColors(accent), modifier = Modifier.fillMaxWidth(),
        )
        Button(
            onClick = { vm.saveProfile(bio.trim(), snap.accountAccent ?: 0); GsToast.show("Профиль сохранён") },
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) { Text("СОХРАНИТЬ", color = Gs.extreme, fontWeight = FontWeight.Bold) }
    }
    MsSectionHeader("ЦВЕТ", accent)
    Column(Modifier.padding(horizontal = Gs.sGroup).semantics { contentDescription = "Цвет профиля" }) {
        AccentPresetsContent(snap.accountAccent ?: 0) { vm.saveProfile(snap.accountBio.orEmpty(), it) }
    }
    GsToggleRow("Цвет темы канала", ThemeAccent.enabled, accent, "У канала с темой — её цвет вместо своего") { ThemeAccent.set(ctx, it) }
    cropSrc.value?.let { src ->
        AvatarCropDialog(src, accent, onCancel = { cropSrc.value = null }) { jpeg ->
            cropSrc.value = null
            scope.launch { AvatarSave(vm, jpeg, ctx).run() }
        }
    }
}

@Composable
private fun AccountSection(snap: Snapshot, vm: GsViewModel, accent: Color) {
    var confirm by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = Gs.sGroup), verticalArrangement = Arrangement.spacedBy(Gs.sTight)) {
        Text("Вход выполнен", color = Gs.textDim, fontSize = Gs.textSmall)
        Text(snap.accountEmail ?: "—", color = Gs.text, fontSize = Gs.textBody, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(Gs.sGroup))
        SetLink("Выйти из аккаунта", Gs.red) { confirm = true }
    }
    if (confirm) GsConfirmDialog(
        "Выход из аккаунта", "Без аккаунта сервер не пустит дальше входа. Войти можно снова в любой момент.", "Выйти",
        onConfirm = { confirm = false; vm.authLogout() }, onDismiss = { confirm = false },
    )
}

@Composable
private fun FeedbackSection(vm: GsViewModel, accent: Color) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var bug by rememberSaveable { mutableStateOf(true) }
    var text by rememberSaveable { mutableStateOf("") }
    var image by remember { mutableStateOf<ByteArray?>(null) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            image = withContext(Dispatchers.IO) { fitImage(ctx, uri, 1600, 512 * 1024) }
            if (image == null) GsToast.show("Картинку не удалось подготовить")
        }
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = Gs.sGroup), verticalArrangement = Arrangement.spacedBy(Gs.sStep)) {
        Row(horizontalArrangement = Arrangement.spacedBy(Gs.sStep)) {
            listOf(true to "Ошибка", false to "Другое").forEach { (isBug, title) ->
                Text(
                    title, color = if (bug == isBug) Gs.extreme else Gs.text, fontSize = Gs.textSmall, fontWeight = FontWeight.Bold,
                    modifier = Modifier.background(if (bug == isBug) accent else Gs.panelLight, Gs.shapeCard)
                        .tvFocusFrame().clickable { bug = isBug }.padding(horizontal = Gs.sGroup, vertical = Gs.sStep),
                )
            }
        }
        OutlinedTextField(
            value = text, onValueChange = { text = it }, label = { Text(if (bug) "Что пошло не так?" else "Что скажешь?") },
            minLines = 4, colors = fieldColors(accent), modifier = Modifier.fillMaxWidth(),
        )
        if (image == null) SetLink("Приложить картинку", accent) { pick.launch("image/*") }
        else SetLink("Картинка приложена — убрать", accent) { image = null }
        Button(
            onClick = {
                vm.sendFeedback(bug, text.trim(), image)
                text = ""; image = null
                GsToast.show("Спасибо! Отправлено")
            },
            enabled = text.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) { Text("ОТПРАВИТЬ", color = if (text.isNotBlank()) Gs.extreme else Gs.textDim, fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun AboutSection(crash: String?, accent: Color) {
    Column(Modifier.fillMaxWidth().padding(horizontal = Gs.sGroup), verticalArrangement = Arrangement.spacedBy(Gs.sTight)) {
        Text("МОЙ ЭФИР", color = accent, fontSize = Gs.textHero, fontWeight = FontWeight.Black)
        Text("Версия ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = Gs.text, fontSize = Gs.textBody)
        if (crash != null) {
            Spacer(Modifier.height(Gs.sGroup))
            Text("Прошлый запуск завершился сбоем", color = Gs.red, fontSize = Gs.textBody, fontWeight = FontWeight.Bold)
            Text(crash, color = Gs.textDim, fontSize = Gs.textMicro, fontFamily = FontFamily.Monospace)
        }
    }
}
