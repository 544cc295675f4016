/*
 * Renders the full-screen comments view for one message: a top bar with a back button, an optional
 * preview of the root message, a lazy list of comment lines, and a composer row with an optional
 * emoji pad underneath. The caller owns the input text, the emoji-pad flag and the list state, and
 * this code only reads and writes them. The IME Send action and the send button both go through
 * commentsOverlaySend, which posts to the view model with the root's timestamp and then resets
 * both states. commentFeedItems lets the same comment rows be placed inside another LazyColumn.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChatLineUi
import ru.brivoro.app.core.Snapshot

/**
 * Полноэкранный оверлей комментариев к сообщению: шапка корневого сообщения,
 * лента комментариев, поле ввода с панелью эмодзи и отправкой.
 */
@Composable
internal fun CommentsOverlayContent(
    root: ChatLineUi?,
    listState: LazyListState,
    lines: List<ChatLineUi>,
    lineKeys: List<String>,
    myNick: String,
    snapshot: Snapshot,
    accent: Color,
    vm: GsViewModel,
    emojiRecent: EmojiRecent,
    input: MutableState<TextFieldValue>,
    onClose: () -> Unit,
    emojiOpen: MutableState<Boolean>,
    rootTs: Long,
) {
    // The lazy list below takes weight 1f, so it gets whatever height is left and the composer
    // stays pinned at the bottom.
    Column(Modifier.fillMaxSize().background(Gs.bg)) {
        Row(
            Modifier.fillMaxWidth().background(Gs.panel).padding(Gs.sTight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton({ onClose() }) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад") }
            GsMenuTitle("Комментарии", accent)
        }

        // With a null root there is no preview, but sending still works because the target comes
        // from rootTs and not from root.
        if (root != null) {
            Column(
                Modifier.fillMaxWidth().background(Gs.panelLight)
                    .padding(horizontal = Gs.sGroup, vertical = Gs.sStep),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        root.nick + ":", color = accent,
                        fontSize = Gs.textSmall, fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(Gs.sStep))
                    Text(formatTs(root.ts), color = Gs.textDim, fontSize = Gs.textMicro)
                }
                // A blank body, for example a file-only message, shows no text row. Long bodies
                // are cut to three lines with an ellipsis.
                if (root.body.isNotBlank()) {
                    Text(
                        root.body, color = Gs.text, fontSize = Gs.textSmall,
                        maxLines = 3, overflow = TextOverflow.Ellipsis,
                    )
                }
                // The file is copied to a local so the null check also covers the reads of its
                // name below.
                val rf = root.file
                if (rf != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.AttachFile, null, Modifier.size(13.dp), tint = Gs.khaki)
                        Spacer(Modifier.width(Gs.sTight))
                        Text(
                            rf.name, color = Gs.khaki, fontSize = Gs.textSmall,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f),
            state = listState,
            contentPadding = PaddingValues(Gs.sGroup),
            verticalArrangement = Arrangement.spacedBy(Gs.sStep),
        ) {
            // The placeholder is a single item with no key. When the list is empty, itemsIndexed
            // adds nothing after it.
            if (lines.isEmpty()) {
                item {
                    Text("Ответов ещё нет — будьте первым", color = Gs.textDim, fontSize = Gs.textSmall)
                }
            }
            // Keys are looked up in lineKeys by position. If lineKeys is shorter, the index
            // fallback is used: with 3 lines and 2 keys, the third row is keyed "c2".
            itemsIndexed(
                lines,
                key = { idx, _ -> lineKeys.getOrNull(idx) ?: "c$idx" },
            ) { _, line -> CommentLineItem(line, myNick, snapshot, accent, vm) }
        }

        Row(
            Modifier.fillMaxWidth().background(Gs.panel).padding(Gs.sGroup),
            horizontalArrangement = Arrangement.spacedBy(Gs.sStep),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each press flips the caller-owned flag, which shows or hides the emoji pad below the
            // composer.
            EmojiToggle(emojiOpen.value, accent, { emojiOpen.value = !emojiOpen.value })
            // The keyboard's Send action calls the same function as the button, so both paths trim
            // and reset the same way.
            ChatPillField(
                input.value, { input.value = it }, "Комментарий…",
                accent, Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = {
                    commentsOverlaySend(vm, rootTs, input, emojiOpen)
                }),
            )
            ComposerButton(
                Icons.AutoMirrored.Outlined.Send, accent,
                onClick = { commentsOverlaySend(vm, rootTs, input, emojiOpen) },
            )
        }
        // insertAtCaret and backspace each return a new TextFieldValue, which replaces the whole
        // input state.
        if (emojiOpen.value) {
            EmojiPadWithBackspace(
                accent, emojiRecent,
                onEmoji = { e -> input.value = insertAtCaret(input.value, e) },
                onBackspace = { input.value = backspace(input.value) },
            )
        }
    }
}

/** Строка ленты комментариев — тем же блоком, что CommentItemContent. */
@Composable
internal fun LazyItemScope.CommentLineItem(line: ChatLineUi, myNick: String, snapshot: Snapshot, accent: Color, vm: GsViewModel) {
    // CommentItemContent returns a function of (scope, index). Wrapping the line in a one-element
    // list and passing index 0 draws exactly this line with the caller's item scope.
    CommentItemContent(listOf(line), myNick, snapshot, accent, vm)(this, 0)
}

/** Лента комментариев как содержимое LazyColumn; ключи — по [feed], та же лента. */
internal fun LazyListScope.commentFeedItems(
    items: List<ChatLineUi>, feed: List<ChatLineUi>, myNick: String, snap: Snapshot, accent: Color, vm: GsViewModel,
) {
    // Keys come from feed, not from items, and are matched by index. Row i of items gets keys[i],
    // or "c$i" when feed has fewer entries.
    val keys = stableKeys(feed) { "${it.ts}:${it.nick}" }
    // Both the key lambda and the content type are built over items, so each row's type follows
    // the line actually drawn at that index.
    this.items(
        items.size,
        key = CommentItemKey({ i, _ -> keys.getOrElse(i) { "c$i" } }, items),
        contentType = CommentContentType(items),
    ) { CommentItemContent(items, myNick, snap, accent, vm)(this, it) }
}

/** Отправка комментария: пустой (из одних пробелов) не уходит; после — поле чистое, смайлы закрыты. */
internal fun commentsOverlaySend(
    vm: GsViewModel, rootTs: Long, input: MutableState<TextFieldValue>, emojiOpen: MutableState<Boolean>,
) {
    // Whitespace-only input trims to empty and returns early. In that case the field and the emoji
    // pad stay as they were.
    val body = input.value.text.trim()
    if (body.isEmpty()) return
    // The trimmed text is what gets sent. The field is cleared and the pad closed only after the
    // view-model call has returned.
    vm.sendComment(rootTs, body)
    input.value = TextFieldValue()
    emojiOpen.value = false
}
