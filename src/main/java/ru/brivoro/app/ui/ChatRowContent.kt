/*
 * Renders one chat message as a Compose column whose contents depend on the message and on the
 * shared snapshot. The object takes all of a row's inputs up front and is drawn by calling it with
 * a maximum width. It writes the tapped message into `sheetFor` on a long press, or on a plain
 * click when `tvClickMenu` is set. A double click quotes the message unless `snapshot.leave` is
 * set. A poll for the message hides both the video cards and the text. Video links become cards
 * and are removed from the text, a sticker token replaces the text, an invite token adds a join
 * button, and reaction chips appear when `msgMeta` has something to show.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChatLineUi
import ru.brivoro.app.core.Invite
import ru.brivoro.app.core.Snapshot

/**
 * Содержимое одной строки ленты — шапка (ник · время), цитата-ответ, карточка опроса,
 * вложение, стикер/текст, карточки видеоссылок, кнопка «Войти» по приглашению,
 * чипы реакций.
 */
@Suppress(
    "FunctionParameterNaming", "FunctionNaming", "FunctionName", "MagicNumber",
    "MatchingDeclarationName", "UseIfInsteadOfWhen", "WhenWithOnlyElse",
    "RedundantAsserted", "SplitLongLines", "RedundantSuppression"
)
/**
 * `rowFocused` and `sheetFor` are state shared with the caller. The row reads focus to draw its
 * border and writes into `sheetFor` to ask the caller to open the message sheet. Messages are
 * keyed by `ts` in `editedMsgs`, `polls` and `msgMeta`.
 */
class ChatRowContent(
    private val rowShape: RoundedCornerShape,
    private val mine: Boolean,
    private val accent: Color,
    private val swipeMod: Modifier,
    private val rowInteraction: MutableInteractionSource,
    private val message: ChatLineUi,
    private val snapshot: Snapshot,
    private val viewModel: GsViewModel,
    private val rowFocused: State<Boolean>,
    private val sheetFor: MutableState<ChatLineUi?>,
    private val tvClickMenu: Boolean,
    private val onOpenComments: (msgTs: Long) -> Unit,
    private val myNick: String,
) {
    /**
     * Declared as an operator so an instance can be called like a composable function. `width`
     * only caps the bubble's width through `widthIn`, so shorter content stays narrower.
     */
    @Composable
    operator fun invoke(width: Dp) {
        // Clipping comes before the background so the fill and the press indication follow
        // `rowShape`. Own messages get the accent colour at 13% alpha and others get
        // `Gs.panelLight`. A focused row gets a 2dp khaki border; otherwise the border is 0dp and
        // transparent. `swipeMod` is appended last.
        val modifier: Modifier = Modifier
            .widthIn(max = width)
            .clip(rowShape)
            .background(if (mine) accent.copy(alpha = 0.13f) else Gs.panelLight, rowShape)
            .border(
                if (rowFocused.value) 2.dp else 0.dp,
                if (rowFocused.value) Gs.khaki else Color.Transparent,
                rowShape,
            )
            .then(swipeMod)
        // The gesture lambdas are wrapped in `remember`, so a new lambda is built only when a
        // listed key changes. For example, a new `message` rebuilds the long-press lambda.
        Column(
            modifier = modifier
                .combinedClickable(
                    interactionSource = rowInteraction,
                    indication = LocalIndication.current,
                    onLongClick = remember(message) { { sheetFor.value = message } },
                    onDoubleClick = remember(snapshot, message, viewModel) {
                        { if (!snapshot.leave) viewModel.quoteMsg(message) }
                    },
                    onClick = remember(message) {
                        { if (tvClickMenu) sheetFor.value = message }
                    },
                )
                .padding(horizontal = Gs.sStep, vertical = Gs.sHalf),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(Gs.sTight),
        ) {
            // Шапка: ник · время · «изменено».
            Row(verticalAlignment = Alignment.CenterVertically) {
                // `weight(1f, fill = false)` lets a long nick shrink and end with an ellipsis so
                // the timestamp stays visible, without stretching a short nick.
                Text(
                    if (mine) "${message.nick} (ты)" else message.nick,
                    color = if (mine) accent else Gs.text, fontSize = Gs.textSmall,
                    fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
                )
                Spacer(Modifier.width(Gs.sHalf))
                // The "изменено" suffix appears when this message's `ts` is in
                // `snapshot.editedMsgs`.
                Text(
                    formatTs(message.ts) +
                        if (message.ts in snapshot.editedMsgs) " · изменено" else "",
                    color = Gs.textDim, fontSize = Gs.textMicro,
                )
            }
            // The reply strip is drawn only when `replyNick` is neither null nor blank. A missing
            // snippet shows as empty text and is cut to one line.
            if (!message.replyNick.isNullOrBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(2.dp).height(16.dp).background(accent))
                    Spacer(Modifier.width(Gs.sHalf))
                    androidx.compose.material3.Icon(
                        Icons.AutoMirrored.Outlined.Reply, null,
                        Modifier.size(12.dp), tint = accent,
                    )
                    Spacer(Modifier.width(Gs.sTight))
                    Text(
                        (message.replyNick ?: "") + ":",
                        color = accent, fontSize = Gs.textMicro, fontWeight = FontWeight.Bold, maxLines = 1,
                    )
                    Spacer(Modifier.width(Gs.sTight))
                    Text(
                        message.replySnippet ?: "", color = Gs.textDim, fontSize = Gs.textMicro,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                }
            }
            // Polls are looked up by the message timestamp. A non-null poll draws its card here
            // and also suppresses the video cards and the body text below.
            val poll = snapshot.polls[message.ts]
            if (poll != null) PollCard(message.ts, poll, snapshot, viewModel, accent)
            // Видеоссылки, схлопнутые в карточки: такие токены убираются из текста,
            // чтобы голая ссылка не дублировала карточку.
            val body = message.body
            // The body is split on `WHITESPACE` and each token goes through `detectVideo`; only
            // the first two hits are kept. For example, a body with three video links gives two
            // cards. The list is empty when there is a poll or the body is blank.
            val videos = remember(body, poll) {
                if (poll != null || body.isBlank()) emptyList()
                else body.split(WHITESPACE).mapNotNull { detectVideo(it) }.take(2)
            }
            val videoUrls = remember(videos) { videos.map { it.url }.toSet() }
            val bodyForText = remember(body, videoUrls) {
                if (videoUrls.isEmpty()) message.body
                else body.split(WHITESPACE)
                    // Чищу хвостовую пунктуацию — токен «url.» иначе не сравняется с url.
                    .filter { tok -> tok.trimEnd { it in ".,!?)—:;»\"'" } !in videoUrls }.joinToString(" ")
            }
            // Вложение перед текстом.
            message.file?.let { file -> FileAttachment(file, snapshot, viewModel) }
            // Стикер вместо текста; иначе выделяемый текст.
            val stickerRes = remember(body) { Art.stickerToken(message.body) }
            when {
                // A sticker token takes precedence over the text branch and is shown at 128dp.
                stickerRes != null -> Image(
                    painterResource(stickerRes), "Стикер",
                    modifier = Modifier.size(128.dp),
                )
                // Text is drawn only when there is no poll and something is left after removing
                // video URLs. A message that is only a video link therefore shows just its card.
                poll == null && bodyForText.isNotBlank() -> SelectionContainer {
                    Text(selectableBody(message, myNick, accent, videoUrls), color = Gs.text, fontSize = Gs.textSmall)
                }
            }
            // Видеоссылки — свёрнутые в карточки под текстом.
            videos.forEach { VideoLinkCard(it) }
            // Кнопка «Войти» по приглашению из текста.
            val join = remember(body) { body.split(" ").firstNotNullOfOrNull { Invite.parse(it) } }
            // The invite is searched in tokens split on single spaces, not on `WHITESPACE`, and
            // the first token that `Invite.parse` accepts wins. The label reads "Войти по пину"
            // when the invite carries a pin, otherwise "Войти в канал «channel»".
            if (join != null) {
                Row(
                    modifier = Modifier
                        .padding(top = Gs.sTight)
                        .clip(Gs.shapeSheet)
                        .background(accent)
                        .clickable(onClick = remember(join) { { viewModel.acceptInvite(join) } })
                        .padding(horizontal = Gs.sGroup, vertical = Gs.sHalf),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    androidx.compose.material3.Icon(
                        Icons.AutoMirrored.Outlined.Login, null, Modifier.size(15.dp), tint = Gs.extreme,
                    )
                    Spacer(Modifier.width(Gs.sHalf))
                    Text(
                        if (join.pin != null) "Войти по пину" else "Войти в канал «${join.channel}»",
                        color = Gs.extreme, fontSize = Gs.textSmall, fontWeight = FontWeight.Bold,
                    )
                }
            }
            // Реакции и счётчик комментариев под пузырём.
            val meta = snapshot.msgMeta[message.ts]
            // Chips appear only when metadata exists and has at least one reaction or a positive
            // comment count.
            if (meta != null && (meta.reactions.isNotEmpty() || meta.comments > 0)) {
                // The react callback passes this message's `ts` together with the emoji and the
                // add-or-remove flag. The comments callback passes the same `ts` to
                // `onOpenComments`.
                ReactionChips(
                    meta, accent,
                    remember(viewModel, message) { { emoji, add -> viewModel.react(message.ts, emoji, add) } },
                    remember(onOpenComments, message) { { onOpenComments(message.ts) } },
                )
            }
        }
    }
}
