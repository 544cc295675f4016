/*
 * Draws the users of the snapshot's current channel either as a compact overlapping avatar stack
 * or as a scrollable strip of larger avatar cards. Both entry points filter snap.users by the
 * current channel id and draw nothing when no user matches. Each creates one pulse State that runs
 * an endless 850 ms 0-to-1 animation, reversing each cycle, only while a considered user is
 * speaking. Avatars read that State inside graphicsLayer, so speaking rings scale and fade every
 * frame without recomposing. An avatar shows its loaded bitmap if there is one, and otherwise an
 * id-colored circle with the nickname's initial.
 */
package ru.brivoro.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.UserUi
import ru.brivoro.app.core.rememberAvatar

/** Most avatars shown in the stack before collapsing to a "+N". */
private const val STACK_MAX = 3

/** Picks an accent preset by user id; the modulo is kept non-negative for negative ids. */
private fun rosterAvatarColor(id: Long): Color {
    // n is the divisor below, so the preset list must not be empty or the modulo throws.
    val n = Gs.accentPresets.size
    // Kotlin's % keeps the sign of the id, so adding n and taking the modulo again maps negatives
    // into range: id -5 with n 4 gives -1, then 3, then 3.
    val i = (((id % n) + n) % n).toInt()
    return Gs.accentPresets[i].second
}

/**
 * Compact stacked-avatar cluster of the users in the snapshot's current channel, with a small
 * "+N" beyond [STACK_MAX]. A speaker's ring pulses.
 */
@Composable
fun RosterStack(
    snap: Snapshot,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no current channel the filter matches only users whose channelId is -1.
    val channel = snap.currentChannel ?: -1L
    val members = snap.users.filter { it.channelId == channel }
    if (members.isEmpty()) return
    // Speakers first, so the live ones peek out of the stack.
    val shown = members.sortedByDescending { it.speaking }.take(STACK_MAX)
    // Counts users left out of the stack: 5 members with 3 shown give overflow 2 and the label
    // "+2".
    val overflow = members.size - shown.size
    val anySpeaking = shown.any { it.speaking }
    // The branches call different composables, so when anySpeaking flips, the state of the other
    // branch is discarded and the pulse restarts from 0.
    val pulse: State<Float> = if (anySpeaking) {
        val t = rememberInfiniteTransition(label = "stack-pulse")
        t.animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(850, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            "stack-ring",
        )
    } else {
        // A fixed 0 is enough here, because rings are only drawn for speaking users.
        remember { mutableStateOf(0f) }
    }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clipping to the shape comes before the focus frame and click modifiers, so the highlight
        // and ripple follow the rounded shape.
        Row(
            modifier = Modifier
                .clip(Gs.shapeMsg)
                .tvFocusFrame(Gs.shapeMsg)
                .clickable(onClick = onClick)
                .padding(horizontal = Gs.sHalf, vertical = Gs.sHair),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy((-7).dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (ui in shown) StackAvatar(ui, pulse)
            }
            // Shown only when users were cut off by STACK_MAX.
            if (overflow > 0) {
                Spacer(Modifier.width(Gs.sHalf))
                Text(
                    "+$overflow",
                    color = Gs.textDim,
                    fontSize = Gs.textMicro,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

/** One overlapping circle in [RosterStack]: avatar or initial, plus a pulsing ring while speaking. */
@Composable
private fun StackAvatar(ui: UserUi, pulse: State<Float>) {
    Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
        if (ui.speaking) {
            Box(
                Modifier
                    .size(24.dp)
                    .graphicsLayer {
                        // Read inside the layer block, so pulse changes only redo the layer and do
                        // not recompose the avatar.
                        val p = pulse.value
                        // The ring grows from 1.0 to 1.14 times its 24 dp size while its alpha
                        // falls from 1 to 0.45, then both reverse.
                        val s = 1f + 0.14f * p
                        scaleX = s
                        scaleY = s
                        alpha = 1f - p * 0.55f
                    }
                    .border(1.5.dp, Gs.green, CircleShape),
            )
        }
        // rememberAvatar is called only when hasAvatar is set. Its key includes avatarVer, and a
        // null result falls back to the colored initial.
        val bmp = if (ui.hasAvatar) rememberAvatar(ui.userId, ui.avatarVer) else null
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(if (bmp != null) Gs.panelLight else rosterAvatarColor(ui.userId))
                .border(1.5.dp, Gs.panel, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (bmp != null) {
                Image(bmp, null, Modifier.fillMaxSize())
            } else {
                Text(
                    ui.nickname.take(1).uppercase().ifBlank { "?" },
                    color = Gs.extreme,
                    fontSize = Gs.textMicro,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}

/** Horizontal strip of the users in the snapshot's current channel. */
@Composable
fun RosterStrip(
    snap: Snapshot,
    accent: Color,
    onUser: (UserUi) -> Unit,
    onUserMenu: (UserUi) -> Unit,
    selectedNick: String? = null,
) {
    val activeChannel = snap.currentChannel ?: -1L
    val users = snap.users
        .filter { it.channelId == activeChannel }
    if (users.isEmpty()) return
    // Unlike the stack, which checks only its first three users, this checks every user in the
    // channel.
    val anySpeaking = users.any { it.speaking }
    val pulse: State<Float> = if (anySpeaking) {
        val t = rememberInfiniteTransition(label = "roster-pulse")
        t.animateFloat(
            0f,
            1f,
            infiniteRepeatable(
                tween(850, easing = FastOutSlowInEasing),
                RepeatMode.Reverse,
            ),
            "roster-ring",
        )
    } else {
        remember { mutableStateOf(0f) }
    }
    // Item layout is delegated to RosterStripContent, which receives the filtered users, the
    // shared pulse and both callbacks.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .background(Gs.extreme),
        contentPadding = PaddingValues(
            horizontal = Gs.sGroup,
            vertical = Gs.sHalf,
        ),
        horizontalArrangement = Arrangement.spacedBy(Gs.sGroup),
        content = RosterStripContent(users, snap, accent, selectedNick, pulse, onUser, onUserMenu),
    )
}

/** Аватары [items] в ленте: ключ — userId, эфир — из снимка (свой — voiceActive). */
internal fun rosterStripItems(
    items: List<UserUi>,
    snap: Snapshot,
    accent: Color,
    selectedNick: String?,
    pulse: State<Float>,
    onUser: (UserUi) -> Unit,
    onUserMenu: (UserUi) -> Unit,
    scope: LazyListScope,
) {
    // The item content is built once per call, and each index then calls it with the LazyItemScope
    // as receiver.
    val content = RosterStripItemContent(items, snap, accent, selectedNick, pulse, onUser, onUserMenu)
    // One lazy item is created per user, with the key and content type produced per index from
    // items. Lazy lists require keys to be unique, so a repeated id among items would fail.
    scope.items(items.size, RosterStripKeyFn({ it.userId }, items), RosterStripContentTypeFn(RosterStripNullContentType, items)) { i ->
        content(this, i)
    }
}

/**
 * Card for one user in the strip, 66 dp wide: the avatar with a pulsing ring while speaking, an
 * on-air badge at the bottom-right corner, and the nickname below. Tap and long press go to
 * separate callbacks. The ring follows ui.speaking while the badge follows onAir, so the two can
 * differ.
 */
@Composable
internal fun RosterAvatar(
    ui: UserUi,
    isMe: Boolean,
    onAir: Boolean,
    accent: Color,
    selected: Boolean,
    pulse: State<Float>,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Animates 0 to 1 over 320 ms when onAir changes, and drives the badge tint fade.
    val onAirT by animateFloatAsState(
        targetValue = if (onAir) 1f else 0f,
        animationSpec = tween(320),
        label = "roster-air",
    )
    // Blends from dim to green. At onAirT 0.5 the tint is halfway between, while the icon itself
    // switches at once.
    val onAirColor = lerp(Gs.textDim, Gs.green, onAirT)
    // Order sets precedence: selection beats speaking, which beats being the own avatar.
    val textColor = when {
        selected -> accent
        ui.speaking -> Gs.green
        isMe -> accent
        else -> Gs.textDim
    }
    // A selected card gets a 20% accent background behind the focus frame and click handling.
    Column(
        modifier = modifier
            .width(66.dp)
            .clip(Gs.shapeCard)
            .background(if (selected) accent.copy(alpha = 0.20f) else Color.Transparent)
            .tvFocusFrame(Gs.shapeCard)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick,
            )
            .padding(horizontal = 0.dp, vertical = Gs.sHair),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 58 dp box leaves room for the 54 dp ring, which grows to about 60 dp at full pulse
        // and slightly overflows the box.
        Box(Modifier.size(58.dp), contentAlignment = Alignment.Center) {
            if (ui.speaking) {
                Box(
                    Modifier
                        .size(54.dp)
                        .graphicsLayer {
                            val p = pulse.value
                            // Same pulse curve as the stack, with a smaller 12% growth for the
                            // larger circle.
                            val s = 1f + 0.12f * p
                            scaleX = s
                            scaleY = s
                            alpha = 1f - p * 0.55f
                        }
                        .border(2.dp, Gs.green, CircleShape),
                )
            }
            val bmp = if (ui.hasAvatar) rememberAvatar(ui.userId, ui.avatarVer) else null
            Box(
                modifier = Modifier
                    .size(50.dp)
                    .clip(CircleShape)
                    .background(if (bmp != null) Gs.panelLight else rosterAvatarColor(ui.userId))
                    .border(
                        if (selected) 2.dp else 0.dp,
                        if (selected) accent else Color.Transparent,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (bmp != null) {
                    Image(bmp, null, Modifier.fillMaxSize())
                } else {
                    Text(
                        ui.nickname.take(1).uppercase().ifBlank { "?" },
                        color = Gs.extreme,
                        fontSize = Gs.textHero,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
            // Added after the avatar, so it draws on top and overlaps the avatar's lower-right
            // edge.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(19.dp)
                    .clip(CircleShape)
                    .background(Gs.panel),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = if (onAir) Icons.Filled.Sensors else Icons.Outlined.Forum,
                    contentDescription = if (onAir) "в эфире" else null,
                    modifier = Modifier.size(11.dp),
                    tint = onAirColor,
                )
            }
        }
        Text(
            text = ui.nickname,
            color = textColor,
            fontSize = Gs.textMicro,
            fontWeight = if (ui.speaking || isMe) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
