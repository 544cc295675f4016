package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChatLineUi
import ru.brivoro.app.core.Snapshot

/**
 * Один элемент ленты комментариев (как строка чата: аватар+ник+дата+текст, свои
 * справа; вложение — тем же блоком).
 */
internal class CommentItemContent(
    private val items: List<ChatLineUi>,
    private val myNick: String,
    private val snap: Snapshot,
    private val accent: Color,
    private val vm: GsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // An empty own nick never counts as mine, even when the item's nick is also empty.
        val mine = myNick.isNotEmpty() && item.nick == myNick
        val file = item.file
        // maxWidth is supplied by MessageAuthorRow and caps the bubble width.
        MessageAuthorRow(snap, item.nick, file?.ownerAcc, mine) { maxWidth ->
            Column(
                modifier = Modifier
                    .widthIn(max = maxWidth)
                    .background(
                        color = if (mine) accent.copy(alpha = 0.13f) else Gs.panelLight,
                        shape = Gs.shapeMsg,
                    )
                    .padding(horizontal = Gs.sStep, vertical = Gs.sHalf),
                verticalArrangement = Arrangement.spacedBy(Gs.sHair),
                horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill=false lets the nick shrink and ellipsize only when space
                    // runs out, keeping the timestamp visible.
                    Text(
                        text = if (mine) "${item.nick} (ты)" else item.nick,
                        modifier = Modifier.weight(1f, fill = false),
                        color = if (mine) accent else Gs.text,
                        fontSize = Gs.textSmall,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(Gs.sHalf))
                    Text(formatTs(item.ts), color = Gs.textDim, fontSize = Gs.textMicro)
                }
                // Whitespace-only bodies are skipped, so an attachment-only message shows no empty
                // text line.
                if (item.body.isNotBlank()) {
                    Text(item.body, color = Gs.text, fontSize = Gs.textBody)
                }
                // The attachment renders inside the same bubble, after the text.
                if (file != null) FileAttachment(file, snap, vm)
            }
        }
    }
}
