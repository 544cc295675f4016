/*
 * Requests older history when emitted index 0 shows the top of the list, there are messages, and
 * more history exists. Requests are throttled through the shared lastLoadReq timestamp. Each
 * request records the message count and first timestamp beforehand and sets loadingOlder. A
 * 5-second watchdog then clears the flag if the count is unchanged.
 */
package ru.brivoro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.Snapshot

internal class OlderMessagesCollector(
    private val vm: GsViewModel,
    private val scope: CoroutineScope,
    private val curSnap: State<Snapshot>,
    private val lastLoadReq: MutableState<Long>,
    private val sizeBeforeLoad: MutableState<Int>,
    private val firstTsBeforeLoad: MutableState<Long>,
    private val loadingOlder: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(index: Int) {
        val snap = curSnap.value
        if (index != 0 || !snap.historyHasMore || snap.messages.isEmpty()) return
        val now = System.currentTimeMillis()
        // For example, with the last request at 10000 and now at 11200, 1200 is under 1500, so the
        // call is skipped.
        if (now - lastLoadReq.value < 1500) return
        lastLoadReq.value = now
        sizeBeforeLoad.value = snap.messages.size
        // An empty first timestamp falls back to 0.
        firstTsBeforeLoad.value = snap.messages.firstOrNull()?.ts ?: 0L
        loadingOlder.value = true
        vm.loadOlder()
        scope.launch {
            // Clear the loading flag if nothing arrived within the timeout
            delay(5000)
            if (loadingOlder.value && curSnap.value.messages.size == sizeBeforeLoad.value) {
                loadingOlder.value = false
            }
        }
    }
}
