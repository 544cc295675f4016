/*
 * Works out which participant wrote a chat message and draws their avatar. The avatar is a cropped
 * circular photo when that participant has one, and a coloured letter circle otherwise. chatAuthor
 * picks the participant, and ChatAvatar derives a colour seed that InitialAvatar turns into a
 * colour through accColor. MessageAuthorRow places message content beside the avatar, on the right
 * for own messages and on the left for others, and passes content the width it may use.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.UserUi
import ru.brivoro.app.core.rememberAvatar

/**
 * Кого в списке участников показывать как автора. С аккаунтом — участника,
 * чей аккаунт в ростере совпадает, либо себя, если это наш аккаунт.
 * Без аккаунта — по нику, но только если такой ник в списке один.
 */
internal fun chatAuthor(snap: Snapshot, nick: String, account: Long?): UserUi? {
    // Zero and negative accounts count as absent, so such messages fall through to nickname
    // matching.
    val acc = account?.takeIf { it > 0 }
    if (acc != null)
        // Either a participant whose roster account equals it matches, or our own user when the
        // account is ours; the first match in list order wins.
        return snap.users.firstOrNull { snap.rosterAcc[it.userId] == acc || (snap.myAcc == acc && snap.myUser == it.userId) }
    // Без аккаунта не различить однофамильцев — берём по нику лишь если он уникален.
    return snap.users.filter { it.nickname == nick && nick.isNotBlank() }.singleOrNull()
}

/** Псевдо-аккаунт для стабильного цвета ника, когда нет ни аккаунта, ни участника с аккаунтом в ростере. */
internal fun nickColorSeed(nick: String): Long {
    var h = 0L
    // Hash with multiplier 31 over unsigned UTF-8 bytes, masked to 31 bits at each step so the
    // seed stays non-negative; "ab" gives 97*31+98 = 3105.
    for (b in nick.toByteArray(Charsets.UTF_8)) h = (h * 31 + (b.toLong() and 0xFF)) and 0x7FFFFFFF
    return h
}

/** Аватар автора сообщения: фото участника либо буквенный кружок (цвет — по аккаунту/нику). */
@Composable
internal fun ChatAvatar(snapshot: Snapshot, nick: String, account: Long? = null) {
    val member = chatAuthor(snapshot, nick, account)
    // Seed priority is a positive message account, then the matched participant's roster account,
    // then the nickname hash, which is also used when that roster entry is missing.
    val idForSeed = account?.takeIf { it > 0 } ?: (member?.let { snapshot.rosterAcc[it.userId] } ?: nickColorSeed(nick))
    // A photo is requested only for a matched participant with hasAvatar set, keyed by userId and
    // avatarVer.
    val avatar = member?.takeIf { it.hasAvatar }?.let { rememberAvatar(it.userId, it.avatarVer) }
    if (avatar != null) {
        Image(
            bitmap = avatar,
            contentDescription = "Аватар: $nick",
            modifier = Modifier.size(Gs.chatAvatar).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        InitialAvatar(nick.ifBlank { "?" }, idForSeed, false, size = Gs.chatAvatar.value.toInt())
    }
}

@Composable
internal fun MessageAuthorRow(
    snapshot: Snapshot,
    nick: String,
    account: Long?,
    mine: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable (Dp) -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Content gets the smaller of 78% of the row and the row minus avatar and gap, never below
        // 1dp; at 400dp with a 48dp avatar plus gap that is min(312, 352) = 312dp.
        val contentWidth = minOf(maxWidth * 0.78f, (maxWidth - Gs.chatAvatar - Gs.sStep).coerceAtLeast(1.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Gs.sStep, if (mine) Alignment.End else Alignment.Start),
            verticalAlignment = Alignment.Top,
        ) {
            // For others' messages the avatar comes before the content; for own messages it comes
            // after, and the group is pushed to the end.
            if (!mine) ChatAvatar(snapshot, nick, account)
            content(contentWidth)
            if (mine) ChatAvatar(snapshot, nick, account)
        }
    }
}

fun accColor(acc: Long): Color {
    val n = Gs.accentPresets.size
    // Adding n and reducing again maps negative seeds into range; -1 with 5 presets gives (-1 + 5)
    // % 5 = 4.
    val idx = ((acc % n).toInt() + n) % n
    return Gs.accentPresets[idx].second
}

@Composable
fun InitialAvatar(nick: String, seed: Long, online: Boolean, size: Int = 44) {
    Box(contentAlignment = Alignment.TopStart) {
        Box(
            Modifier.size(size.dp).background(accColor(seed).copy(alpha = 0.85f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                nick.take(1).uppercase().ifBlank { "?" },
                color = Gs.extreme, fontSize = (size * 0.42f).sp, fontWeight = FontWeight.Black
            )
        }
        if (online) {
            // Two circular backgrounds with padding between them draw a dot with a ring at the
            // bottom-end corner.
            Box(
                Modifier
                    .size((size * 0.28f).dp)
                    .align(Alignment.BottomEnd)
                    .background(Gs.bg, CircleShape)
                    .padding(Gs.sHair)
                    .background(Gs.green, CircleShape)
            )
        }
    }
}
