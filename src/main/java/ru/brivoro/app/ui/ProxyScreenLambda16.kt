package ru.brivoro.app.ui

import androidx.compose.runtime.MutableState
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ProxyUi

class ProxyScreenLambda16(
    private val model: GsViewModel,
    private val port: Long,
    private val ui: ProxyUi,
    private val onResult: () -> Unit,
    private val busy: MutableState<Boolean?>,
    private val pending: MutableState<String?>,
    private val result: MutableState<String?>,
    private val error: MutableState<String?>,
    private val visible: MutableState<Boolean?>,
    private val expanded: MutableState<Boolean?>,
) : Function0<Unit> {
    /**
     * Passes the state holders themselves rather than their values, so the action can write busy,
     * pending, result, error, visible and expanded.
     */
    override fun invoke() {
        proxyScreenAction16(
            model = model, port = port, ui = ui,
            onResult = onResult, busy = busy, pending = pending,
            result = result, error = error, visible = visible,
            expanded = expanded
        )
    }
}
