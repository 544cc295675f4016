package ru.brivoro.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.graphics.Color
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChatLineUi
import ru.brivoro.app.core.Snapshot

/**
 * Holds the overlay arguments so the content can be passed as a LazyListScope receiver; invoking
 * it only forwards to commentFeedItems.
 */
private class CommentFeedContent(
    private val items: List<ChatLineUi>,
    private val feed: List<ChatLineUi>,
    private val myNick: String,
    private val snap: Snapshot,
    private val accent: Color,
    private val vm: GsViewModel,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        scope.commentFeedItems(items, feed, myNick, snap, accent, vm)
    }
}
