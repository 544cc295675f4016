/*
 * Animates the list to index size minus one, and does nothing when there are no messages.
 */
package ru.brivoro.app.ui

import androidx.compose.foundation.lazy.LazyListState

import ru.brivoro.app.core.Snapshot

internal suspend fun scrollToLastMessage(snap: Snapshot, listState: LazyListState) {
  if (snap.messages.isNotEmpty()) {
    listState.animateScrollToItem(snap.messages.size - 1)
  }
}
