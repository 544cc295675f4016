/*
 * Renders one chat line as a lazy-list row: an optional day separator, then either a centred
 * italic system notice or a bubble wrapped by MessageAuthorRow. The bubble stacks a reply marker,
 * then either a file attachment or the text body, then a reaction row and a thread link. Reactions
 * and comment counts are read from snap.msgMeta, keyed by the line's timestamp. User input leaves
 * through the constructor's callbacks and shared state: a rightward drag calls onReply, a long
 * press (or a plain tap when tvClickMenu is set) writes the line into sheetFor, a pill tap goes to
 * vm.react, and the count link goes to onOpenComments.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChatLineUi
import ru.brivoro.app.core.Snapshot

/**
 * Holds everything one row needs so that invoke can be called per index; sheetFor is state shared
 * with the caller, which reads it to show the line's menu.
 */
private class ChatMessageItemContent(
    private val items: List<ChatLineUi>,
    private val feed: List<ChatLineUi>,
    private val myNick: String,
    private val swipeReplyPx: Float,
    private val haptic: HapticFeedback,
    private val onReply: (String, String) -> Unit,
    private val snap: Snapshot,
    private val accent: Color,
    private val vm: GsViewModel,
    private val sheetFor: MutableState<ChatLineUi?>,
    private val tvClickMenu: Boolean,
    private val onOpenComments: (ChatLineUi) -> Unit,
) {
    /**
     * Draws the row for items[index], while the neighbour used for the day check is taken from
     * feed at the previous index.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // prev is null at index 0, so a dated first line always gets a day label.
        val prev = feed.getOrNull(index - 1)
        // An empty myNick never matches, so no line is styled as the user's own until the nick is
        // known, even a line whose nick is also empty.
        val mine = myNick.isNotEmpty() && m.nick == myNick

        Column(verticalArrangement = Arrangement.spacedBy(Gs.sTight)) {
            // Lines with ts 0 or below get no separator; otherwise a label appears when there is
            // no previous line or when sameDay reports that prev and m fall on different days.
            if (m.ts > 0L && (prev == null || !sameDay(prev.ts, m.ts))) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = Gs.sHair),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = dayLabel(m.ts),
                        fontSize = Gs.textMicro,
                        color = Gs.textDim,
                    )
                }
            }
            // System lines skip the bubble, author row, gestures, reactions and thread link
            // entirely.
            if (m.system) {
                Text(
                    text = m.body,
                    fontSize = Gs.textSmall,
                    color = Gs.textDim,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // Only attachment lines pass an account to the author row; plain text passes null.
                val fileSender = m.file?.ownerAcc
                val bubbleShape = Gs.shapeMsg
                // The interaction source is remembered per item and shared with combinedClickable
                // below, so its focus state drives the border colour.
                val chatBubbleInteraction = remember { MutableInteractionSource() }
                val chatBubbleFocused by chatBubbleInteraction.collectIsFocusedAsState()
                val chatBubbleSwipeMod =
                    if (m.ts > 0L) {
                        // Keying on m.ts restarts the detector when the slot shows a different
                        // message, so a gesture never replies to a stale line; undated lines get
                        // no swipe at all.
                        Modifier.pointerInput(m.ts) {
                            awaitEachGesture {
                                val down = awaitFirstDown()
                                val pid = down.id
                                // dx sums the signed horizontal moves of the first finger, so
                                // moving left undoes rightward progress; e.g. with swipeReplyPx
                                // 60, moves of +40, −10 and +35 reach 65 and fire on the third
                                // event.
                                var dx = 0f
                                var triggered = false
                                while (true) {
                                    val ev = awaitPointerEvent()
                                    // The loop ends when that pointer is lifted or drops out of
                                    // the event, and any other fingers are ignored.
                                    val ch = ev.changes.firstOrNull { it.id == pid } ?: break
                                    if (!ch.pressed) break
                                    dx += ch.position.x - ch.previousPosition.x
                                    // triggered limits the reply to once per gesture, even if the
                                    // drag keeps going past the threshold.
                                    if (!triggered && dx > swipeReplyPx) {
                                        triggered = true
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        onReply(m.nick, m.body)
                                        // Only the change that crosses the threshold is consumed;
                                        // later moves in the same gesture are left unconsumed.
                                        ch.consume()
                                    }
                                }
                            }
                        }
                    } else {
                        Modifier
                    }
                MessageAuthorRow(
                    snapshot = snap,
                    nick = m.nick,
                    account = fileSender,
                    mine = mine,
                ) {
                    // The border uses accent for the user's own lines or while the bubble has
                    // focus; indication is null, so presses draw no ripple.
                    Column(
                        modifier = Modifier
                            .widthIn(max = Gs.chatMsgMaxWidth)
                            .then(chatBubbleSwipeMod)
                            .clip(bubbleShape)
                            .background(if (mine) Gs.accentSoft else Gs.panelAlt)
                            .border(
                                Gs.stroke,
                                if (mine || chatBubbleFocused) accent else Gs.panelLight,
                                bubbleShape,
                            )
                            .combinedClickable(
                                interactionSource = chatBubbleInteraction,
                                indication = null,
                                onLongClick = { sheetFor.value = m },
                                onClick = { if (tvClickMenu) sheetFor.value = m },
                            )
                            .padding(horizontal = Gs.sRow, vertical = Gs.sTight),
                    ) {
                        val replyRef = m.replyNick
                        // Only the replied-to nick is shown, kept to one line and cut with an
                        // ellipsis.
                        if (replyRef != null) {
                            Box(
                                modifier = Modifier
                                    .padding(bottom = Gs.sHair)
                                    .fillMaxWidth()
                                    .clip(Gs.shapeSmall)
                                    .background(Gs.bgDeep)
                                    .padding(horizontal = Gs.sRow, vertical = Gs.sHair),
                            ) {
                                Text(
                                    text = "→ $replyRef",
                                    fontSize = Gs.textSmall,
                                    color = Gs.textDim,
                                    fontStyle = FontStyle.Italic,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        val att = m.file
                        // An attachment replaces the body text, so file lines never draw m.body.
                        if (att != null) {
                            FileAttachment(
                                file = att,
                                snapshot = snap,
                                vm = vm,
                                modifier = Modifier,
                            )
                        } else {
                            // сообщение только из коротких эмодзи показываем крупным шрифтом
                            val tokens = m.body.split(' ', '\n', ',', '.', '!', ':', ';')
                            // split always returns at least one element, so emojiMode starts true,
                            // and it is the emojiSeen check below that rejects bodies made only of
                            // separators.
                            var emojiMode = tokens.isNotEmpty()
                            var emojiSeen = 0
                            // Each non-blank token must be at most four UTF-16 chars and start
                            // with a code point of category OTHER_SYMBOL; e.g. "hi" fails on its
                            // first letter, and the first failing token stops the scan.
                            for (tok in tokens) {
                                val t = tok.trim()
                                if (t.isEmpty()) {
                                    continue
                                } else if (t.length > 4 || Character.getType(t.codePointAt(0)) != Character.OTHER_SYMBOL.toInt()) {
                                    emojiMode = false
                                    break
                                } else {
                                    emojiSeen++
                                }
                            }
                            // A body such as "..." splits into blanks only, which leaves emojiSeen
                            // at 0 and the text at normal size.
                            if (emojiSeen == 0) emojiMode = false

                            // Both branches show the same raw body; only the font size differs.
                            if (emojiMode) {
                                Text(
                                    text = m.body,
                                    fontSize = Gs.textH1,
                                    modifier = Modifier.padding(vertical = Gs.sHair),
                                )
                            } else {
                                Text(
                                    text = m.body,
                                    fontSize = Gs.fontBody,
                                    modifier = Modifier.padding(vertical = Gs.sHair),
                                )
                            }
                        }
                        // Lines with no msgMeta entry, or with no reactions in it, show no reaction
                        // row.
                        val rx = snap.msgMeta[m.ts]?.reactions
                        if (!rx.isNullOrEmpty()) {
                            Row(
                                modifier = Modifier.padding(top = Gs.sHair),
                                horizontalArrangement = Arrangement.spacedBy(Gs.sHair),
                            ) {
                                // Pills keep the list's order, and each one is labelled with
                                // r.first followed by r.second.
                                for (r in rx) {
                                    // The pill is highlighted when this user reacted with this
                                    // emoji (the third of the triple).
                                    val reacted = r.third
                                    val rb = Gs.shapePill
                                    Box(
                                        modifier = Modifier
                                            .clip(rb)
                                            .background(if (reacted) Gs.accentSoft else Gs.bgDeep)
                                            .border(
                                                if (reacted) Gs.roleBorder else 0.dp,
                                                if (reacted) accent else Color.Transparent,
                                                rb,
                                            )
                                            .clickable {
                                                // A tap takes this user's reaction back or adds it.
                                                vm.react(m.ts, r.first, !reacted)
                                            }
                                            .padding(horizontal = Gs.sRow, vertical = Gs.sHair)
                                            .semantics(mergeDescendants = true) {
                                                // Merging descendants lets screen readers announce
                                                // each pill as a single button carrying both the
                                                // emoji and its second value.
                                                role = Role.Button
                                                contentDescription =
                                                    "emoji ${r.first}, ${r.second}"
                                            },
                                    ) {
                                        Text(
                                            text = "${r.first} ${r.second}",
                                            fontSize = Gs.textMicro,
                                            color = if (reacted) accent else Gs.text,
                                        )
                                    }
                                }
                            }
                        }
                        // A missing msgMeta entry gives 0, which hides the thread link.
                        val cc = snap.msgMeta[m.ts]?.comments ?: 0
                        // The link passes the whole line to onOpenComments, not just its
                        // timestamp.
                        if (cc > 0) {
                            Text(
                                text = GsStrings.replyCountLabel(cc),
                                fontSize = Gs.textMicro,
                                color = accent,
                                modifier = Modifier
                                    .padding(top = Gs.sHair)
                                    .clickable { onOpenComments(m) }
                                    .semantics(mergeDescendants = true) {
                                        role = Role.Button
                                        contentDescription =
                                            "${GsStrings.chatOpenThread}, ${GsStrings.replyCountLabel(cc)}"
                                    },
                            )
                        }
                    }
                }
            }
        }
    }
}
