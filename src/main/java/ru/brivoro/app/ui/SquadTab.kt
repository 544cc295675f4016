/*
 * Renders the squad tab from one Snapshot. It shows a state panel that switches between a
 * commander vote, the revealed leader with role choice, and a hold-to-gather button; below that
 * come frequency chips, a push-to-talk button, an optional roles editor, and one lazy list of
 * users in the current channel followed by channel members with accounts. All displayed data is
 * read from the snapshot, and actions leave through view-model calls or the caller's callbacks.
 * Channel roles, channel members and the edited channel are looked up under parentOrSelf of the
 * current channel, so a subchannel reads its parent's entries. The selected frequency is kept in
 * ActiveWave and also sent to the view model on every chip tap.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MilitaryTech
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.MemberUi
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.UserUi
import ru.brivoro.app.core.rememberAvatar

/**
 * Вкладка «Отряд»: состояние отряда, чипы частот, кнопка ПТТ и список участников текущего канала.
 */
@Composable
fun SquadTab(
    snap: Snapshot,
    vm: GsViewModel,
    accent: Color,
    onUserAction: (UserUi) -> Unit,
    onUserLong: (UserUi) -> Unit = onUserAction,
    onDm: (Long) -> Unit = {},
) {
    // Null when myUser is not among the snapshot's users; the state panel and chips accept a null
    // user and then skip the role and own-frequency markers.
    val me = snap.users.firstOrNull { it.userId == snap.myUser }
    // Matched against currentChannel itself, not its parent, unlike the roles and members lookups;
    // its size feeds the ОНЛАЙН label and the first part of the lazy list.
    val squad = snap.users.filter { it.channelId == snap.currentChannel }
    val l = LocalLexicon.current
    // Роли канала запрашиваются заново при каждой смене канала.
    LaunchedEffect(snap.currentChannel) {
        // Both requests use the parent channel, the same key the roles and members lookups read
        // later; with no current channel nothing is requested.
        snap.currentChannel?.let { vm.requestChannelRoles(snap.parentOrSelf(it)); vm.requestChannelMembers(snap.parentOrSelf(it)) }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(Gs.sGroup, Gs.sStep),
        verticalArrangement = Arrangement.spacedBy(Gs.sStep),
    ) {
        SquadStatePanel(snap, vm, accent, me)
        SquadLabel("ЭФИР И ${l.waves.uppercase()}", accent)
        WaveChips(snap, vm, accent)
        PttButton(accent)
        // Remembered across recompositions; only the roles row sets it true, and only the editor
        // dialog's close callback resets it.
        var editing by remember { mutableStateOf(false) }
        // With no current channel the lookup uses -1, so channel stays null unless a channel has
        // that id, and the roles editor row is not shown.
        val channel = snap.channels.firstOrNull { it.id == snap.parentOrSelf(snap.currentChannel ?: -1) }
        // Роли канала меняет его владелец или администратор.
        if (channel != null && (snap.isAdmin || channel.owner == snap.myUser)) {
            SquadRow(l.rolesTitle, "ИЗМЕНИТЬ", accent) { editing = true }
            // The editor receives the channel's current role list, or an empty list if none has
            // been fetched; closing sets editing to false, which removes the dialog on the next
            // recomposition.
            if (editing) RolesEditorDialog(vm, channel.id, snap.channelRoles[channel.id].orEmpty(), accent) { editing = false }
        }
        SquadLabel("ОНЛАЙН — ${squad.size}", Gs.green)
        // Участники текущего канала: тап и долгое нажатие передают участника наружу.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(Gs.sStep)) {
            // Rows are keyed by userId, so each user may appear only once in squad; LazyColumn
            // rejects duplicate keys.
            items(squad.size, key = { squad[it].userId }, contentType = SquadTabContentType(SquadTabNullContentType, squad)) { i ->
                SquadTabItemContent(squad, snap, accent, onUserAction, onUserLong, i)
            }
            // Members are appended to the same LazyColumn, so they scroll together with the users
            // above.
            squadMembers(snap, accent, l, onDm)
        }
    }
}

/** Верх вкладки: голосование за лидера, развёртка отряда или кнопка сбора. */
@Composable
private fun SquadStatePanel(snapshot: Snapshot, vm: GsViewModel, accent: Color, me: UserUi?) {
    val l = LocalLexicon.current
    // vote is checked before reveal in the when below, so when both are set only the vote is
    // shown.
    val vote = snapshot.squadVote
    val reveal = snapshot.squadReveal
    // Роли канала берутся по родительскому каналу (parentOrSelf).
    val chanRoles = snapshot.currentChannel
        ?.let { snapshot.channelRoles[snapshot.parentOrSelf(it)] }
        .orEmpty()
    when {
        vote != null -> {
            SquadLabel(l.voteTitle.uppercase(), accent)
            // Each candidate id becomes one row; an id missing from users is shown by its number,
            // e.g. candidate 42 appears as "#42".
            vote.candidates.forEach { id ->
                val n = snapshot.users.firstOrNull { it.userId == id }?.nickname ?: "#$id"
                SquadRow(n, "проголосовать", accent) { vm.voteCommander(id) }
            }
            // Passing null to voteCommander is the choice labelled АВТО, which leaves the decision
            // to chance instead of a named candidate.
            SquadRow("Пусть решит жребий", "АВТО", Gs.khaki) { vm.voteCommander(null) }
        }
        reveal != null -> {
            SquadLabel(l.leader.uppercase(), accent)
            val ldr = snapshot.users.firstOrNull { it.userId == reveal.commander }?.nickname
                ?: "#${reveal.commander}"
            Row(Modifier.padding(start = Gs.sTight, bottom = Gs.sHair), verticalAlignment = Alignment.CenterVertically) {
                Text(ldr, color = accent, fontSize = Gs.textTitle, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(Gs.sHalf))
                Icon(Icons.Outlined.MilitaryTech, l.leader, modifier = Modifier.size(20.dp), tint = accent)
            }
            // The picker appears only when the user is known, has no role yet and the channel has
            // roles; otherwise the user's own role, if any, is shown.
            if (me != null && me.role == null && chanRoles.isNotEmpty()) {
                SquadLabel("ВЫБЕРИ РОЛЬ", accent)
                // Each row sends the role name together with its frequency; a role with freq 3 is
                // labelled "F3".
                chanRoles.forEach { r -> SquadRow(r.name, "F${r.freq}", accent) { vm.pickRole(r.name, r.freq) } }
            } else {
                val role = me?.role
                // role is non-null only when me is non-null, so this row always has a real user to
                // read freq from.
                if (role != null) SquadRow("Твоя роль", "$role · F${me?.freq}", accent)
            }
        }
        else -> {
            // Нет голосования и развёртки: кнопка удержания для сбора отряда.
            SquadLabel(l.startHold.substringBefore(" (").uppercase(), accent)
            // The MutableState object itself is passed to squadPress, not the delegated value, so
            // the gesture coroutine can change the highlight.
            val holdingState = remember { mutableStateOf(false) }
            val holding by holdingState
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .background(if (holding) accent else Gs.panelLight, Gs.shapeCard)
                    .tvFocusFrame(Gs.shapeCard)
                    .pointerInput(Unit) {
                        // holdStart(true) goes once per press, not repeatedly while held; squadPress
                        // awaits the release and then sends holdStart(false) and clears the highlight.
                        detectTapGestures(
                            onPress = { squadPress(holdingState, vm) },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The label and its colour follow holding, so the button shows the waiting text
                // for exactly as long as the state is true.
                Text(
                    if (holding) "ДЕРЖИ! ЖДЁМ ОСТАЛЬНЫХ…" else l.startHold,
                    color = if (holding) Gs.extreme else Gs.text,
                    fontSize = Gs.textSmall,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp,
                )
            }
        }
    }
}

/** Участники канала с аккаунтами, в сети и нет: тап — личное сообщение. */
private fun LazyListScope.squadMembers(snap: Snapshot, accent: Color, l: Lexicon, onDm: (Long) -> Unit) {
    // Members are read under the parent channel's key; a null channel or a missing entry gives an
    // empty list, and then neither the header nor the rows are added.
    val members = snap.currentChannel?.let { snap.channelMembers[snap.parentOrSelf(it)] }.orEmpty()
    if (members.isEmpty()) return
    item { SquadLabel(l.membersTitle.uppercase(), accent) }
    // The key lambda casts each element to MemberUi and uses acc, so account ids must be unique
    // within members.
    items(members.size, SquadPanelItemKey({ (it as MemberUi).acc }, members), SquadPanelItemContentType(SquadPanelNullContentType, members)) { i ->
        val m = members[i]
        // Online members show "в сети"; everyone else shows their lastSeen passed through
        // formatTs.
        SquadRow(m.nick, if (m.online) "в сети" else formatTs(m.lastSeen), accent,
            SquadMemberDmAction(onDm, m).takeIf { m.acc != snap.myAcc })
    }
}

/**
 * Small bold caption in the accent colour, used as a section header throughout the tab.
 */
@Composable
private fun SquadLabel(text: String, accent: Color) {
    // The start padding matches the rows' inset, and the top padding separates each caption from
    // the section above.
    Text(
        text,
        modifier = Modifier.padding(start = Gs.sTight, top = Gs.sHalf),
        color = accent,
        fontSize = Gs.textSmall,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
}

/**
 * Shared card row used for votes, roles, members and dialog entries; a null onTap makes it a
 * static row.
 */
@Composable
private fun SquadRow(title: String, subtitle: String, accent: Color, onTap: (() -> Unit)? = null) {
    // clip comes before the background and any clickable, so the ripple and focus frame stay
    // inside the card shape.
    val base = Modifier
        .fillMaxWidth()
        .clip(Gs.shapeCard)
        .background(Gs.panel, Gs.shapeCard)
        .tvFocusFrame(Gs.shapeCard)
    // Click handling is added only when an action is given, so static rows get no ripple or click
    // semantics.
    val mod = if (onTap != null) base.clickable(onClick = onTap) else base
    Row(mod.padding(Gs.sGroup), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all the remaining width, which keeps the subtitle at the
        // right edge.
        Text(title, modifier = Modifier.weight(1f), color = Gs.text, fontSize = Gs.textBody)
        Spacer(Modifier.width(Gs.sStep))
        Text(subtitle, color = accent, fontSize = Gs.textSmall, fontWeight = FontWeight.Bold)
    }
}

/** Ряд чипов: общий эфир и частоты F1..F10. Тап — выбрать активную частоту. */
@Composable
fun WaveChips(snap: Snapshot, vm: GsViewModel, accent: Color) {
    // Used only to mark the user's own frequency on its chip.
    val me = snap.users.firstOrNull { it.userId == snap.myUser }
    // При смене канала или пользователя активная частота берётся из канала.
    val chan = snap.currentChannel
    val myId = snap.myUser
    // The effect restarts only when the channel or user changes, so a chip picked by hand survives
    // other snapshot updates.
    LaunchedEffect(chan, myId) { ActiveWave.forChannel(snap.currentChannel, snap.myUser) }
    val active = ActiveWave.freq
    // 0 — общий эфир, 1..10 — частоты.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Gs.sHalf),
    ) {
        // Eleven chips: 0 is the shared air and 1 to 10 are frequencies.
        for (f in 0..10) {
            // Frequency 0 is never marked; with me.freq = 3, the chip label becomes "F3 •".
            val mine = me != null && f == me.freq && f != 0
            val label = if (f == 0) "ЭФИР" else "F$f" + if (mine) " •" else ""
            WaveChip(label, active == f, accent) {
                // The local value is set first, so the highlight moves at once, and then the view
                // model is told.
                ActiveWave.freq = f
                vm.setActiveFreq(f)
            }
        }
    }
}

/**
 * Selection changes both the background and the text weight, so the active chip stands out by
 * colour and by boldness.
 */
@Composable
fun WaveChip(text: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    // clickable is placed before padding, so the whole padded chip responds to taps.
    Text(
        text,
        modifier = Modifier
            .clip(Gs.shapeCard)
            .background(if (selected) accent else Gs.panelLight, Gs.shapeCard)
            .tvFocusFrame(Gs.shapeCard)
            .clickable(onClick = onClick)
            .padding(horizontal = Gs.sGroup, vertical = 7.dp),
        color = if (selected) Gs.extreme else Gs.text,
        fontSize = Gs.textSmall,
        fontWeight = if (selected) FontWeight.Black else FontWeight.SemiBold,
    )
}

/** Кнопка ПТТ: подсвечена, пока удерживается. */
@Composable
fun PttButton(accent: Color) {
    // The state object is handed to pttPress so the press handler can light and clear the button.
    val pressedState = remember { mutableStateOf(false) }
    val pressed by pressedState
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(if (pressed) accent else Gs.panelLight, Gs.shapeCard)
            .tvFocusFrame(Gs.shapeCard)
            .pointerInput(Unit) {
                // While held, the core transmits (setPtt) and the button is lit.
                detectTapGestures(
                    onPress = { pttPress(pressedState) },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The text switches to "ЭФИР!" while pressed is true, so it matches the highlighted
        // background.
        Text(
            if (pressed) "ЭФИР!" else "ДЕРЖИ И ГОВОРИ",
            color = if (pressed) Gs.extreme else Gs.text,
            fontSize = Gs.textBody,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )
    }
}

/** Цвет заглушки аватара: пресет палитры, выбранный по id. */
private fun squadAvatarColor(id: Long): Color {
    // accentPresets must not be empty; with n = 0 the modulo below divides by zero.
    val n = Gs.accentPresets.size
    // The double modulo keeps the index non-negative: id = -7 with n = 5 gives -7 % 5 = -2, then
    // (-2 + 5) % 5 = 3.
    val i = (((id % n) + n) % n).toInt()
    return Gs.accentPresets[i].second
}

/**
 * Строка участника: аватар (или инициал на цветном круге), ник, роль и частота,
 * справа индикатор «эфир/чат» и статус (АФК/занят). Тап и долгое нажатие — отдельные действия.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SquadUserRow(
    ui: UserUi,
    isMe: Boolean,
    accent: Color,
    onTap: () -> Unit,
    onLong: () -> Unit = onTap,
    onAir: Boolean = false,
) {
    // combinedClickable separates tap from long press; when onLong is not given, both run onTap.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Gs.shapeCard)
            .background(Gs.panel, Gs.shapeCard)
            .tvFocusFrame(Gs.shapeCard)
            .combinedClickable(onLongClick = onLong, onClick = onTap)
            .padding(horizontal = Gs.sGroup, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is loaded only when hasAvatar is set; if it is still null, the row falls back
        // to the initial on a coloured circle.
        val avatar = if (ui.hasAvatar) rememberAvatar(ui.userId, ui.avatarVer) else null
        // BottomEnd alignment places the on-air badge over the lower right of the 42dp avatar.
        Box(Modifier.size(42.dp), contentAlignment = Alignment.BottomEnd) {
            Box(
                Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(if (avatar != null) Gs.panelLight else squadAvatarColor(ui.userId)),
                contentAlignment = Alignment.Center,
            ) {
                if (avatar != null) {
                    Image(avatar, null, modifier = Modifier.fillMaxSize())
                } else {
                    // take(1) on an empty nickname yields an empty string, which leaves the circle
                    // blank.
                    Text(ui.nickname.take(1).uppercase(), color = Gs.extreme,
                        fontSize = Gs.textTitle, fontWeight = FontWeight.Black)
                }
            }
            // Бейдж эфира — в углу аватарки.
            if (onAir) {
                // A 13dp panel-coloured disc behind a 9dp green dot forms a 2dp ring that
                // separates the badge from the avatar.
                Box(
                    Modifier.size(13.dp).clip(CircleShape).background(Gs.panel),
                    contentAlignment = Alignment.Center,
                ) { Box(Modifier.size(9.dp).clip(CircleShape).background(Gs.green)) }
            }
        }
        Spacer(Modifier.width(Gs.sGroup))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val who = ui.nickname + if (isMe) " (ты)" else ""
            // Говорящий — зелёным, свой ник — акцентом, прочие — обычным цветом.
            val nameColor = when {
                // Speaking takes priority, so the user's own name turns green while speaking.
                ui.speaking -> Gs.green
                isMe -> accent
                else -> Gs.text
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(who, color = nameColor,
                    fontSize = Gs.textBody, fontWeight = FontWeight.SemiBold)
                // Лидер отмечается значком рядом с ником.
                if (ui.isCommander) {
                    Spacer(Modifier.width(Gs.sHalf))
                    Icon(Icons.Outlined.MilitaryTech, LocalLexicon.current.leader,
                        modifier = Modifier.size(15.dp), tint = accent)
                }
            }
            Spacer(Modifier.height(Gs.sHair))
            // With role r and freq 4 this reads "r · F4"; with no role it reads "без роли".
            val roleText = ui.role?.let { "$it · F${ui.freq}" } ?: "без роли"
            Text(roleText, color = Gs.khaki, fontSize = Gs.textSmall)
        }
        // Индикатор справа: «эфир» или «чат».
        Text(
            if (onAir) "эфир" else "чат",
            color = if (onAir) Gs.green else Gs.textDim,
            fontSize = Gs.textMicro,
            fontWeight = if (onAir) FontWeight.Bold else FontWeight.Normal,
        )
        // Status is compared to the exact strings "Afk" and "Busy"; any other value adds nothing.
        when (ui.status) {
            "Afk" -> { Spacer(Modifier.width(Gs.sHalf)); Text("АФК", color = Gs.khaki, fontSize = Gs.textMicro) }
            "Busy" -> { Spacer(Modifier.width(Gs.sHalf)); Text("ЗАНЯТ", color = Gs.red, fontSize = Gs.textMicro) }
        }
    }
}

/** Раздача ролей долгим тапом по участнику: роли канала, тап — назначить, «Снять роль» — без роли. */
@Composable
internal fun RoleAssignDialog(snap: Snapshot, vm: GsViewModel, accent: Color, user: UserUi, onClose: () -> Unit) {
    // Roles come from the parent channel, the same source the state panel's picker uses.
    val roles = snap.currentChannel?.let { snap.channelRoles[snap.parentOrSelf(it)] }.orEmpty()
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = Gs.panel,
        title = { GsMenuTitle(user.nickname, accent) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Gs.sStep)) {
                // The empty-list note can appear together with the "Снять роль" row when the user
                // already holds a role.
                if (roles.isEmpty()) Text("В канале пока нет ролей", color = Gs.textDim, fontSize = Gs.textSmall)
                // The dialog closes right after the assignment is sent, without waiting for any
                // result.
                roles.forEach { r -> SquadRow(r.name, "F${r.freq}", accent) { vm.assignRole(user.userId, r.name, r.freq); onClose() } }
                // Removal sends an empty name and frequency 0, and the row is offered only when
                // the user has a role.
                if (user.role != null) SquadRow("Снять роль", "", Gs.khaki) { vm.assignRole(user.userId, "", 0); onClose() }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Закрыть", color = Gs.textDim) } },
    )
}
