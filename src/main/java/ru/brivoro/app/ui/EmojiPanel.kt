/*
 * Builds the chat composer's emoji and sticker pads and the text edits they drive. A toggle button
 * and tab pills let the caller switch pads. EmojiPad shows a recent strip read from an EmojiRecent
 * store above a grid of ChatEmoji, and each tap calls push on that store before handing the emoji
 * to onPick. StickerPad lays Art.stickers out five per row and reports the tapped sticker's tag.
 * insertAtCaret and backspace are pure TextFieldValue transforms a caller applies to its field
 * state when an emoji is picked or the erase button in EmojiPadWithBackspace is pressed.
 */
package ru.brivoro.app.ui

import android.content.Context
import android.icu.text.BreakIterator
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.outlined.Mood
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/*
 * Emoji and sticker pads for the chat composer.
 */

/** The emoji catalogue. */
internal val ChatEmoji: List<String> = listOf(
    "\uD83D\uDE00", "\uD83D\uDE04", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE42",
    "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE18", "\uD83D\uDE1C",
    "\uD83E\uDD14", "\uD83D\uDE0E", "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE21",
    "\uD83D\uDE31", "\uD83E\uDD73", "\uD83E\uDD7A", "\uD83E\uDD2F", "\uD83D\uDE34",
    "\uD83E\uDD17", "\uD83E\uDD16",
    // hands, hearts, symbols + gaming/party flavour
    "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4C", "\uD83D\uDC4F", "\uD83D\uDE4F",
    "\uD83D\uDCAA", "\uD83D\uDC4B", "\u270B", "\uD83E\uDD19", "\uD83D\uDC40",
    "\u2764\uFE0F", "\uD83D\uDC94", "\uD83D\uDC95", "\uD83D\uDC96", "\uD83D\uDCAF",
    "\uD83D\uDD25", "\u26A1", "\u2B50", "\uD83C\uDF89", "\uD83C\uDFAE",
    "\uD83C\uDFAF", "\uD83C\uDFC6", "\uD83E\uDD47", "\uD83D\uDC80", "\uD83D\uDC7B",
    "\uD83D\uDE80", "\uD83D\uDCA3", "\uD83C\uDFB5", "\uD83C\uDF81", "\u2615",
    "\uD83C\uDF55", "\uD83C\uDF7B", "\uD83D\uDCB0", "\u23F0", "\u2705",
    "\u274C", "\u2753", "\u2757",
)

/** Remember the emoji recent-usage store for this composition. */
@Composable
fun rememberEmojiRecent(): EmojiRecent {
    val context = LocalContext.current
    // remember has no keys, so the store and its "gs" preferences are created once, with the
    // context captured on first composition, and reused on every recomposition.
    return remember { EmojiRecent(context.getSharedPreferences("gs", Context.MODE_PRIVATE)) }
}

/** Smiley toggle in the chat composer — flips the emoji panel open/closed. */
@Composable
fun ChatPadToggle(selected: Boolean, color: Color, onToggle: () -> Unit) {
    // Same button as EmojiToggle except for its content description. Selection is shown only by
    // the tinted background at 18% alpha.
    GsIconButton(
        Icons.Outlined.Mood,
        "Смайлы и стикеры",
        color,
        bg = if (selected) color.copy(alpha = 0.18f) else Color.Transparent,
        onClick = onToggle,
    )
}

/** The emoji/sticker tab pills above the pad. */
@Composable
fun ChatPadTabs(tab: ChatPadTab, color: Color, onTab: (ChatPadTab) -> Unit) {
    // Each pill gets weight 1f, so all tabs share the row width equally whatever their label
    // length.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Gs.panel)
            .padding(horizontal = Gs.sStep, vertical = Gs.sHalf),
        horizontalArrangement = Arrangement.spacedBy(Gs.sHalf),
        verticalAlignment = Alignment.Top,
    ) {
        // Iterates every enum entry, so adding a ChatPadTab value adds a pill automatically.
        ChatPadTab.entries.forEach { t ->
            val sel = t == tab
            // Only EMOJI gets the first label, and any other entry falls through to the sticker
            // label.
            Text(
                text = if (t == ChatPadTab.EMOJI) "Смайлы" else "Стикеры",
                modifier = Modifier
                    .weight(1f)
                    .clip(Gs.shapeTight)
                    .background(if (sel) color else Gs.panelLight, Gs.shapeTight)
                    .tvFocusFrame(shape = Gs.shapeTight)
                    .clickable { onTab(t) }
                    .padding(vertical = Gs.sStep),
                color = if (sel) Gs.extreme else Gs.text,
                fontSize = Gs.textSmall,
                fontWeight = if (sel) FontWeight.Black else FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/**
 * Emoji-only variant of ChatPadToggle. It uses the same selected tint and a shorter content
 * description.
 */
@Composable
fun EmojiToggle(selected: Boolean, color: Color, onToggle: () -> Unit) {
    GsIconButton(
        Icons.Outlined.Mood, "Смайлы", color,
        bg = if (selected) color.copy(alpha = 0.18f) else Color.Transparent,
        onClick = onToggle,
    )
}

/**
 * Both the recent strip and the grid route taps the same way: push onto the store, then onPick. A
 * caller never has to record usage itself.
 */
@Composable
fun EmojiPad(
    color: Color,
    recent: EmojiRecent,
    onPick: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Gs.panel),
        verticalArrangement = Arrangement.Top,
    ) {
        // One-pixel separator line at the top edge of the pad.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Gs.panelLight))

        // Recent strip: same cell style as the grid, single scrollable row,
        // hidden while empty.
        if (recent.items.isNotEmpty()) {
            // Horizontal scroll keeps the strip one row high however many items the store holds.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = Gs.sStep, vertical = Gs.sHair),
                horizontalArrangement = Arrangement.spacedBy(Gs.sHair),
                verticalAlignment = Alignment.Top,
            ) {
                recent.items.forEach { e ->
                    EmojiCell(e) { recent.push(e); onPick(e) }
                }
            }
            // Divider under the recent strip, drawn only when the strip is drawn, inset by
            // Gs.sGroup and tinted with the caller's color.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Gs.sGroup)
                    .height(1.dp)
                    .background(color.copy(alpha = 0.35f)),
            )
        }

        // Caps the grid at 40% of screen height or 196dp, whichever is smaller. For example, a
        // 400dp-tall screen gives 160dp, while 800dp would give 320dp and is clamped to 196dp.
        val gridHeight = minOf(196.dp, with(LocalConfiguration.current) { (screenHeightDp * 0.4f).dp })
        // Adaptive columns fit as many cells of at least 46dp as the width allows, so column count
        // grows on wider screens.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(46.dp),
            modifier = Modifier.fillMaxWidth().height(gridHeight),
            contentPadding = PaddingValues(Gs.sStep, Gs.sTight),
            verticalArrangement = Arrangement.spacedBy(Gs.sHair),
            horizontalArrangement = Arrangement.spacedBy(Gs.sHair),
        ) {
            // Each emoji string is its own key, and lazy grids reject duplicate keys. An entry
            // must not appear twice in ChatEmoji.
            items(ChatEmoji, key = { it }) { e ->
                EmojiCell(e) { recent.push(e); onPick(e) }
            }
        }
    }
}

@Composable
private fun EmojiCell(emoji: String, onClick: () -> Unit) {
    // Clipping before clickable keeps the press indication inside the card shape.
    Box(
        modifier = Modifier
            .size(Gs.touch)
            .clip(Gs.shapeCard)
            .tvFocusFrame(shape = Gs.shapeCard)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the emoji as plain text at hero size, so it renders with the system's emoji font.
        Text(text = emoji, fontSize = Gs.textHero)
    }
}

@Composable
fun StickerPad(
    color: Color,
    onPick: (String) -> Unit,
) {
    // Stickers are laid out eagerly in a Column, not a lazy grid, so every sticker row is composed
    // at once.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Gs.panel)
            .padding(Gs.sStep),
        verticalArrangement = Arrangement.Top,
    ) {
        // Splits stickers into rows of five. For example, 12 stickers give rows of 5, 5 and 2.
        Art.stickers.chunked(5).forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = Gs.sTight),
                horizontalArrangement = Arrangement.spacedBy(Gs.sHalf),
                verticalAlignment = Alignment.Top,
            ) {
                // Each element destructures into a tag and a drawable resource. The tag doubles as
                // the content description and is the value passed to onPick.
                row.forEach { (tag, res) ->
                    Image(
                        painter = painterResource(res),
                        contentDescription = tag,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(Gs.shapeCard)
                            .tvFocusFrame(shape = Gs.shapeCard)
                            .clickable { onPick(tag) },
                    )
                }
                // pad short rows so cells keep a uniform width
                repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Панель смайлов с кнопкой «стереть» (для поля комментария). */
@Composable
fun EmojiPadWithBackspace(
    color: Color,
    recent: EmojiRecent,
    onEmoji: (String) -> Unit,
    onBackspace: () -> Unit,
) {
    // Stacks the normal EmojiPad with a right-aligned erase button. Emoji taps still go through
    // EmojiPad, so they are recorded in recent.
    Column(Modifier.fillMaxWidth().background(Gs.panel)) {
        EmojiPad(color, recent, onEmoji)
        Row(Modifier.fillMaxWidth().padding(horizontal = Gs.sStep), horizontalArrangement = Arrangement.End) {
            // Only reports the press. The caller is expected to apply backspace to its own field
            // value.
            GsIconButton(Icons.AutoMirrored.Outlined.Backspace, "Стереть", color, onClick = onBackspace)
        }
    }
}

/** Вставка [s] на место выделения (или каретки); каретка — сразу после вставленного. */
fun insertAtCaret(v: TextFieldValue, s: String): TextFieldValue {
    // Selection may be reversed (start after end), so min and max order it, and coerceIn clamps
    // both ends into the text.
    val start = minOf(v.selection.start, v.selection.end).coerceIn(0, v.text.length)
    val end = maxOf(v.selection.start, v.selection.end).coerceIn(0, v.text.length)
    // Replaces the selected range with s and collapses the caret right after it. For example, text
    // abc with selection (2,1) and s of X gives aXc with the caret at 2. Any IME composition range
    // is dropped.
    return TextFieldValue(v.text.substring(0, start) + s + v.text.substring(end), TextRange(start + s.length))
}

/** «Стереть»: выделение целиком, иначе один символ (с эмодзи из нескольких кодов) перед кареткой. */
fun backspace(v: TextFieldValue): TextFieldValue {
    // Uses the same ordering and clamping as insertAtCaret, so a reversed or out-of-range
    // selection is handled identically.
    val start = minOf(v.selection.start, v.selection.end).coerceIn(0, v.text.length)
    val end = maxOf(v.selection.start, v.selection.end).coerceIn(0, v.text.length)
    // A non-empty selection is deleted whole, and the caret lands at its start.
    if (start != end) return TextFieldValue(v.text.removeRange(start, end), TextRange(start))
    // A caret at the very start has nothing before it, so the value is returned unchanged.
    if (start == 0) return v
    // A character-instance BreakIterator finds user-perceived character boundaries. An emoji made
    // of several UTF-16 units is therefore erased in one step instead of leaving half a surrogate
    // pair.
    val boundaries = BreakIterator.getCharacterInstance().apply { setText(v.text) }
    // preceding gives the last boundary before the caret. For text of two letters plus a two-unit
    // emoji with the caret at 4, it returns 2. If no boundary is found, the code falls back to
    // removing one code unit.
    val prev = boundaries.preceding(start).takeIf { b -> b != BreakIterator.DONE } ?: (start - 1)
    return TextFieldValue(v.text.removeRange(prev, start), TextRange(prev))
}
