/*
 * Renders the channel board screen: a header with the resolved channel's name, a row of three
 * chips that picks a section, and the selected section below it. The maps section polls the
 * channel's map list in the background, passes an image URI chosen on the device to MapPicker, and
 * replaces itself with a full-screen zoomable viewer while an item is viewed. Removal goes through
 * model.unpinMap and renaming through a RenameMap command, each behind a dialog. The roster and
 * instructions sections are built only from the Snapshot passed in, matching users to the current
 * channel and roles to the id returned by parentOrSelf.
 */
package ru.brivoro.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.UserUi

/**
 * ПЛАНШЕТ — общая доска канала. Три вкладки: ФОТО И СХЕМЫ / УЧАСТНИКИ /
 * ПАМЯТКА.
 */
@Composable
fun BoardTab(snap: Snapshot, vm: GsViewModel, accent: Color) {
    // Index of the open section, 0 to 2. It must follow the order of the titles in the chip row
    // and the branches of the `when` below. rememberSaveable keeps the chosen tab across
    // configuration changes.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // The current channel id is first mapped through parentOrSelf and then looked up in
    // snap.channels. The result is null when there is no current channel or no channel has that
    // id, and the name chip is then hidden.
    val channel = snap.currentChannel?.let { snap.parentOrSelf(it) }
        ?.let { id -> snap.channels.firstOrNull { it.id == id } }

    // HexBackdrop is emitted first, so the Column that follows is drawn on top of it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        HexBackdrop(accent)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(Gs.sGroup),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "ДОСКА КАНАЛА", Modifier.weight(1f),
                    color = Gs.text, fontSize = Gs.textBody,
                    fontWeight = FontWeight.Black, letterSpacing = 1.sp
                )
                // Shows the upper-cased name of the resolved channel, not the raw current channel.
                if (channel != null) Text(
                    channel.name.uppercase(), Modifier
                        .background(Gs.panel, Gs.shapeTight)
                        .padding(horizontal = Gs.sStep, vertical = Gs.sTight),
                    color = accent, fontSize = Gs.textMicro, fontWeight = FontWeight.Black
                )
            }
            Spacer(Modifier.height(Gs.sStep))
            // ВКЛАДКИ ПЛАНШЕТА (WaveChip): ФОТО И СХЕМЫ / УЧАСТНИКИ / ПАМЯТКА.
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(Gs.sHalf),
                verticalAlignment = Alignment.Top
            ) {
                // The index from forEachIndexed is what `selected` stores, so reordering this list
                // changes which section each chip opens.
                listOf("ФОТО И СХЕМЫ", "УЧАСТНИКИ", "ПАМЯТКА").forEachIndexed { i, t ->
                    WaveChip(t, selected == i, accent) { selected = i }
                }
            }
            Spacer(Modifier.height(Gs.sGroup))
            // The `when` has no else branch, so an index outside 0..2 leaves the area below the
            // chips empty.
            when (selected) {
                0 -> MapsSection(snap, vm, accent)
                1 -> RosterSection(snap, accent)
                2 -> InstructionsSection(snap, accent)
            }
        }
    }
}

/**
 * The map list, the viewer, the add button and both dialogs all work on the same parentOrSelf
 * channel id.
 */
@Composable
private fun MapsSection(snap: Snapshot, model: GsViewModel, accent: Color) {
    val context = LocalContext.current
    // This id keys the polling effect below, so switching to another channel restarts the request
    // and the loop.
    val channelId = snap.currentChannel?.let { snap.parentOrSelf(it) }

    // Просмотр на ВЕСЬ экран — null значит список.
    val viewedState = remember { mutableStateOf<MapItem?>(null) }
    // These are kept as MutableState objects rather than only delegates, so the same holders can
    // be passed to MapItemContent while this function reads and writes them through `by`.
    val renamingState = remember { mutableStateOf<MapItem?>(null) }
    val deletingState = remember { mutableStateOf<MapItem?>(null) }
    var viewed by viewedState
    var renaming by renamingState
    var deleting by deletingState
    // Карты канала: запрос склада при смене канала, затем опрос каждые 1.5 с.
    var maps by remember { mutableStateOf<List<MapItem>>(emptyList()) }
    // Changing channelId cancels the running loop and starts a new one. The loop otherwise runs
    // until this composable leaves composition.
    LaunchedEffect(channelId) {
        // With no channel the list is cleared and nothing is requested or polled.
        if (channelId == null) { maps = emptyList(); return@LaunchedEffect }
        model.requestWarehouseMaps(channelId)
        while (true) {
            // Loading and sorting run off the main thread. Sorting compares lowercased names, so
            // "beta" and "Alpha" come out as Alpha, then beta.
            maps = withContext(Dispatchers.Default) {
                MapListLoader(channelId).load().sortedBy { it.name.lowercase() }
            }
            // The list is replaced wholesale every 1.5 s, so items that appear or vanish elsewhere
            // show up here without any user action.
            delay(1500)
        }
    }
    val scope = rememberCoroutineScope()
    // GetContent hands back null when the picker is cancelled, and then nothing happens. Handling
    // runs in a scope tied to this composition.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { MapPicker(model, context, uri).pick() }
    }

    // The early return skips the list and both dialogs while an item is viewed. The state and the
    // polling effect above were already composed, so they keep running.
    viewed?.let { current ->
        MapViewer(current) { viewed = null }
        return
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ДОБАВЛЕНИЕ — выбор изображения из галереи.
        val addButton = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(Gs.shapeCard)
                .background(accent, Gs.shapeCard)
                .tvFocusFrame(Gs.shapeCard)
        Box(
            addButton.clickable { picker.launch("image/*") },
            contentAlignment = Alignment.Center
        ) {
            Text(
                "+ ДОБАВИТЬ", color = Gs.extreme,
                fontSize = Gs.textSmall, fontWeight = FontWeight.Black, letterSpacing = 1.sp
            )
        }

        Text(
            "фото, схема, скриншот — увидит весь канал",
            Modifier.padding(vertical = Gs.sHalf),
            color = Gs.textDim, fontSize = Gs.textSmall
        )

        // Items are keyed by fileId, so rows keep their identity when each poll re-sorts the list.
        // fileId must therefore be unique within the list, since LazyColumn rejects duplicate
        // keys.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(Gs.sStep)) {
            items(maps.size, key = { maps[it].fileId }, contentType = MapsItemContentType(MapsItemNullContentType, maps)) { i ->
                with(MapItemContent(maps, model, viewedState, accent, renamingState, deletingState)) { this@items.invoke(i) }
            }
        }
    }

    // УБРАТЬ — с подтверждением.
    deleting?.let { map ->
        GsConfirmDialog(
            title = "Убрать с доски?",
            message = "«${map.name}» пропадёт у всего канала.",
            confirmLabel = "Удалить",
            onConfirm = {
                snap.currentChannel?.let { model.unpinMap(snap.parentOrSelf(it), map.fileId) }
                deleting = null
            },
            onDismiss = { deleting = null }
        )
    }

    // ПЕРЕИМЕНОВАНИЕ — имя уходит в ядро командой RenameMap.
    renaming?.let { map ->
        val nameText = remember { mutableStateOf(map.name) }
        // The field starts with the map's current name, and the text is remembered only while this
        // dialog branch stays composed.
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = {
                TextButton(onClick = {
                    snap.currentChannel?.let {
                        // If there is no current channel at confirm time, no command is sent, but
                        // the dialog still closes.
                        CoreBridge.cmd("RenameMap") {
                            put("channel_id", snap.parentOrSelf(it)); put("file_id", map.fileId)
                            // Trimming sends "  Plan  " as "Plan".
                            put("new_name", nameText.value.trim())
                        }
                    }
                    renaming = null
                }) { RenameConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { renaming = null }) { RenameCancelLabel() } },
            title = { GsMenuTitle("Переименовать", accent) },
            text = { OutlinedTextField(nameText.value, { nameText.value = it }, singleLine = true) },
            containerColor = Gs.panel
        )
    }
}

/**
 * Просмотр одной карты на весь экран: масштаб и сдвиг двумя пальцами.
 */
@Composable
private fun MapViewer(map: MapItem, onClose: () -> Unit) {
    // Изображение грузится повторно раз в 300 мс, пока не появится.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, key1 = map.fileId) {
        // The loop retries every 300 ms with no limit until a bitmap arrives. Because it is keyed
        // on fileId, opening another map starts over from null.
        while (value == null) {
            // The load runs on the IO dispatcher, keeping it off the main thread.
            value = withContext(Dispatchers.IO) { MapBitmapLoader(map).load() }
            if (value == null) delay(300)
        }
    }
    // Zoom and pan state is plain remember, so it is lost when the viewer closes and starts at ×1
    // with no offset on the next open.
    var scale by remember { mutableStateOf(1f) }
    var offX by remember { mutableStateOf(0f) }
    var offY by remember { mutableStateOf(0f) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { BackLabel() }
            Text(map.name, color = Gs.text, fontWeight = FontWeight.Bold)
        }

        Box(
            Modifier
                .fillMaxSize()
                .background(Gs.extreme, Gs.shapeCard)
                .pointerInput(Unit) {
                    detectTransformGestures { _, pan, zoom, _ ->
                        // Масштаб от ×1 до ×8.
                        scale = (scale * zoom).coerceIn(1f, 8f)
                        // Offsets are added as raw pixels with no bounds, so the image can be
                        // dragged fully off screen.
                        offX += pan.x; offY += pan.y
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The value is copied to a local so it can be smart-cast after the null check.
            val image = bitmap
            if (image == null) {
                Text("Загружаю…", color = Gs.textDim)
            } else {
                // graphicsLayer scales around the layer's centre by default, and translation is
                // applied on top of the fill-size image.
                Image(
                    bitmap = image,
                    contentDescription = map.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer(
                            scaleX = scale, scaleY = scale,
                            translationX = offX, translationY = offY
                        )
                )
            }
        }
    }
}

/**
 * РОСТЕР — участники текущего канала.
 */
@Composable
private fun RosterSection(snapshot: Snapshot, accent: Color) {
    // Users are matched to currentChannel exactly, without parentOrSelf, unlike the maps and roles
    // sections.
    val roster = snapshot.users.filter { it.channelId == snapshot.currentChannel }
    if (roster.isEmpty()) {
        Text("В канале пока никого.", color = Gs.textDim, fontSize = Gs.textSmall)
        return
    }
    // Only a non-empty roster reaches this point, and each row is keyed by userId.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(Gs.sHalf)) {
        items(roster, key = { it.userId }) { user ->
            RosterTile(user, accent)
        }
    }
}

/**
 * ПАМЯТКА — роли канала (волна, кто занял, задание) и общие подсказки.
 */
@Composable
private fun InstructionsSection(snapshot: Snapshot, accent: Color) {
    // The lexicon supplies the words used in the tip texts below.
    val lx = LocalLexicon.current
    // Roles are looked up by the parentOrSelf id. orEmpty gives an empty list when there is no
    // current channel or no entry for that id.
    val roles = snapshot.currentChannel
        ?.let { snapshot.channelRoles[snapshot.parentOrSelf(it)] }
        .orEmpty()
    val members = snapshot.users.filter { it.channelId == snapshot.currentChannel }

    Column(verticalArrangement = Arrangement.spacedBy(Gs.sStep)) {
        // The hint is shown only when the list is empty, and the tips below are shown in every
        // case.
        if (roles.isEmpty()) {
            Text(
                "Роли пока не заданы. Их задаёт владелец канала.",
                color = Gs.textDim, fontSize = Gs.textSmall
            )
        }
        roles.forEach { role ->
            val holder = members.find { it.role == role.name }
            Column(
                Modifier.fillMaxWidth().background(Gs.panel, Gs.shapeCard).padding(Gs.sGroup)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        role.name, Modifier.weight(1f),
                        color = accent, fontSize = Gs.textSmall, fontWeight = FontWeight.Black
                    )
                    // The wave label appears only for freq 1 through 10 inclusive, so 0 or 11
                    // shows no label.
                    if (role.freq in 1..10) Text(
                        "F${role.freq}", Modifier.padding(end = Gs.sStep),
                        color = accent, fontSize = Gs.textSmall, fontWeight = FontWeight.Black
                    )
                    // A taken role shows the holder's nickname in green, and a free role shows a
                    // dimmed placeholder.
                    Text(
                        holder?.nickname ?: "— свободна —",
                        color = if (holder != null) Gs.green else Gs.textDim,
                        fontSize = Gs.textSmall
                    )
                }
                // An empty duty shows a dimmed placeholder instead of blank space.
                Text(
                    role.duty.ifEmpty { "описание не заполнено" },
                    color = if (role.duty.isEmpty()) Gs.textDim else Gs.text,
                    fontSize = Gs.textSmall
                )
            }
        }

        // Общие подсказки по работе канала.
        listOf(
            lx.startHold.substringBefore(" (") to
                    "Все ${lx.memberPl} канала зажимают «${lx.startHold.substringBefore(" (")}» " +
                    "во вкладке «Канал» — начинается жеребьёвка ${lx.leaderGen}.",
            lx.leader to
                    "Выбирается голосованием (или АВТО). ${lx.leader} раздаёт роли долгим " +
                    "тапом по ${lx.memberDat}.",
            lx.waves to
                    "У каждой роли своя волна F1–F10. Выбери волну и зажми " +
                    "«ДЕРЖИ И ГОВОРИ» — услышат только ${lx.memberPl} этой волны. " +
                    "ЭФИР — слышат все.",
            "Без рук" to
                    "Голосовая активация (VOX) включена в настройках — просто говори. " +
                    "Порог срабатывания настраивается.",
            "Фото и схемы" to
                    "Всё, что тут выложено, видит весь канал — и с телефона, и с " +
                    "компьютера. Зум — двумя пальцами."
        ).forEach { (title, body) ->
            Column(
                Modifier.fillMaxWidth().background(Gs.panel, Gs.shapeCard).padding(Gs.sGroup)
            ) {
                // The titles come partly from the lexicon. substringBefore(" (") cuts the hold
                // label at its first " (" and returns the whole label when there is none, so "X
                // (y)" becomes "X".
                Text(
                    title,
                    color = accent, fontSize = Gs.textSmall, fontWeight = FontWeight.Black
                )
                // Each body is built once per composition from the lexicon strings in the list
                // above.
                Text(body, color = Gs.text, fontSize = Gs.textSmall)
            }
        }
    }
}

/** Карта (фото, схема) на доске канала. */
internal data class MapItem(val fileId: Long, val name: String, val size: Long)

/** Открытие карты: запрос её байтов у ядра и просмотр. */
internal fun openMapClick(vm: GsViewModel, map: MapItem, openMap: MutableState<MapItem?>) = OpenMapAction(vm, map, openMap)()

/**
 * These are the button texts for the rename dialog's confirm and cancel actions.
 */
@Composable
private fun RenameConfirmLabel() = Text("Сохранить")

@Composable
private fun RenameCancelLabel() = Text("Отмена", color = Gs.textDim)

/**
 * This label is the viewer's only close control, and it calls onClose.
 */
@Composable
private fun BackLabel() = Text("← Назад")

/** Участник в списке доски: строка отряда без действий. */
@Composable
private fun RosterTile(user: UserUi, accent: Color) = SquadUserRow(user, false, accent, onTap = {})
