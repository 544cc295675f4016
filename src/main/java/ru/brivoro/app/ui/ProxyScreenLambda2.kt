package ru.brivoro.app.ui

import androidx.compose.runtime.Composer
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ProxyUi
import ru.brivoro.app.vpn.ProxyBridge

class ProxyScreenLambda2(
    private val ui: ProxyUi,
    private val profileId: Long,
    private val host: String,
    private val enabled: Boolean,
    private val state: ProxyBridge.State,
    private val model: GsViewModel,
    private val port: Long,
    private val onSelect: (Long) -> Unit,
    private val onConnect: () -> Unit,
    private val onEdit: () -> Unit,
    private val `$changed`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Replays the content with the captured arguments; the captured `$changed` flags and the
     * runtime's changed value are passed on separately.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        proxyScreenContent2(ui, profileId, host,
            enabled, state, model,
            port, onSelect, onConnect, onEdit, `$changed`, composer,
            changed)
    }
}
