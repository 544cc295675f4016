/*
 * Supplies lazy grid item content: it takes the chat line at the given index and passes its file,
 * the snapshot and the view model to MediaCell.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChatLineUi
import ru.brivoro.app.core.Snapshot

class MediaGridItemContent(
    private val items: List<ChatLineUi>,
    private val snap: Snapshot,
    private val vm: GsViewModel,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        with(scope) {
            val item = items[index]
            // Every item in items must carry a file, because a null file throws here.
            val file = item.file!!
            MediaCell(file, snap, vm)
        }
    }
}
