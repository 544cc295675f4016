/*
 * Renders one direct-message line as a column: a tinted bubble with the author nick, an optional
 * photo, the body text and the timestamp, then an optional join button when the message carries an
 * invite. Own messages are tinted with the accent at 13% alpha, and other messages use the light
 * panel colour. Tapping the photo writes its bitmap into the shared fullscreen state. Tapping the
 * join button stores the invite in PendingJoin. dmLineContent draws the same bubble for callers
 * that hold the accent as an ARGB Long and converts it with Color(accent).
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.DmLineUi
import ru.brivoro.app.core.Invite
import ru.brivoro.app.core.PendingJoin

/**
 * Один пузырь лички: автор (свои сообщения -- цветом акцента), фото (если есть),
 * текст, время и кнопка входа по приглашению.
 */
@Composable
internal fun DmBubble(
    mine: Boolean,
    accent: Color,
    join: Invite.Join?,
    authorNick: String,
    ui: DmLineUi,
    vm: GsViewModel,
    peer: Long,
    fullscreen: MutableState<ImageBitmap?>,
    width: Dp
) {
    // For own messages the outer column aligns its children to End, so both the bubble and the
    // join button sit on the right side.
    Column(
        Modifier.widthIn(max = width),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start
    ) {
        Column(
            Modifier
                .widthIn(max = width)
                .background(
                    if (mine) accent.copy(alpha = 0.13f) else Gs.panelLight,
                    Gs.shapeMsg
                )
                .padding(horizontal = Gs.sStep, vertical = Gs.sHalf)
        ) {
            // The nick is kept to one line with an ellipsis, so a long name cannot stretch the
            // bubble; the bubble is still capped at width.
            Text(
                authorNick,
                color = if (mine) accent else Gs.text,
                fontSize = Gs.textSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The hasImage flag only gates the lookup by peer and ts. If rememberDmPhoto yields
            // null, nothing is drawn and no space is reserved.
            if (ui.hasImage) {
                rememberDmPhoto(vm, peer, ui.ts)?.let { bmp ->
                    Image(
                        bmp, "фото",
                        contentScale = androidx.compose.ui.layout.ContentScale.Fit,
                        modifier = Modifier
                            .heightIn(max = 220.dp)
                            .clip(Gs.shapeCard)
                            .clickable { fullscreen.value = bmp }
                    )
                }
            }
            // Blank or whitespace-only bodies are skipped, so a line with only a photo shows no
            // empty text row.
            if (ui.body.isNotBlank()) {
                Text(ui.body, color = Gs.text, fontSize = Gs.textBody)
            }
            // The timestamp aligns to End inside the bubble on both sides.
            Text(
                whenText(ui.ts),
                color = Gs.textDim,
                fontSize = Gs.textMicro,
                modifier = Modifier.align(Alignment.End)
            )
        }
        if (join != null) {
            // The join button sits below the tinted bubble, outside it. The top gap comes before
            // the background, so it stays transparent and cannot be tapped. The inner padding
            // comes after clickable, so the whole padded button face responds to taps.
            Row(
                Modifier
                    .padding(top = Gs.sTight)
                    .background(accent, Gs.shapeCard)
                    .clickable { PendingJoin.value = join }
                    .padding(horizontal = Gs.sGroup, vertical = Gs.sHalf),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.AutoMirrored.Outlined.Login, null,
                    modifier = Modifier.size(15.dp),
                    tint = Gs.extreme
                )
                Spacer(Modifier.width(Gs.sHalf))
                // A non-null pin selects the pin label. Otherwise the label names join.channel in
                // guillemets.
                Text(
                    if (join.pin != null) "Войти по пину" else "Войти в канал «${join.channel}»",
                    color = Gs.extreme,
                    fontSize = Gs.textSmall,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/** [DmBubble] в строке [MessageAuthorRow]: акцент приходит числом ARGB. */
@Composable
internal fun dmLineContent(
    mine: Boolean,
    accent: Long,
    inviteHit: Invite.Join?,
    authorName: String,
    item: DmLineUi,
    vm: GsViewModel,
    peer: Long,
    fullscreenState: MutableState<ImageBitmap?>,
    width: Dp
) = DmBubble(mine, Color(accent), inviteHit, authorName, item, vm, peer, fullscreenState, width)
