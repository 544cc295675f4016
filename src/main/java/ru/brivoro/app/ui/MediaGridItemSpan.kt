/*
 * Adapts a span function that needs the item into the grid's span lambda, which receives only the
 * scope and the index.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ru.brivoro.app.core.ChatLineUi

class MediaGridItemSpan(
    val span: (LazyGridItemSpanScope, index: Int, item: ChatLineUi) -> GridItemSpan,
    val items: List<ChatLineUi>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The item is looked up by index, so the index must lie within items.
        return span(scope, index, items[index])
    }
}
