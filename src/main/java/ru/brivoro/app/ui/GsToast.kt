/*
 * Holds at most one current notice as a StateFlow of (id, text). show replaces it with a fresh id,
 * and dismiss clears it only while that id is still current.
 */
package ru.brivoro.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Общий носитель пользовательских уведомлений: текущее уведомление — пара
 * (порядковый номер, текст), `null` — нет уведомления.
 */
object GsToast {
    private val _notice = MutableStateFlow<Pair<Long, String>?>(null)
    val notice: StateFlow<Pair<Long, String>?> = _notice.asStateFlow()
    private var seq = 0L

    fun show(text: String) {
        if (text.isBlank()) return
        // The lock makes the increment and the publish one step; seq starts at 0, so the first id
        // is 1.
        synchronized(this) { _notice.value = ++seq to text }
    }

    /**
     * The id check keeps a late dismiss of an older notice from clearing a newer one.
     */
    fun dismiss(id: Long) =
        synchronized(this) { if (_notice.value?.first == id) _notice.value = null }
}
