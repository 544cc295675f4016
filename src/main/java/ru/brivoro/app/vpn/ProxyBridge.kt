package ru.brivoro.app.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ru.brivoro.app.core.ProxyUi

/**
 * Единый источник правды о состоянии канального проксирования.
 */
object ProxyBridge {

    enum class Phase { OFF, STARTING, UP, FAILED }

    /**
     * Что именно сейчас нужно проксировать и для какого канала.
     */
    data class Target(
        val channelId: Long,
        val host: String,
        val port: Int,
        val user: String,
        val pass: String,
        /** Пакеты приложений, связанные с тоннелем. */
        val apps: List<String>,
        /** Блокировать ли QUIC. */
        val blockQuic: Boolean,
    ) {
        /** Один и тот же upstream ли это (хост без учёта регистра, порт, логин, пароль). */
        fun sameUpstream(p: ProxyUi): Boolean =
            host.equals(p.host, ignoreCase = true) && port == p.port && user == p.user && pass == p.pass

        /** Те же настройки маршрута без учёта канала и порядка приложений. */
        fun sameAs(o: Target): Boolean = host.equals(o.host, ignoreCase = true) && port == o.port &&
            user == o.user && pass == o.pass && blockQuic == o.blockQuic && apps.toSet() == o.apps.toSet()

        val address: String get() = "$host:$port"
    }

    data class State(
        val phase: Phase = Phase.OFF,
        val target: Target? = null,
        /** Причина последнего перехода в FAILED или OFF; может быть null. */
        val reason: String? = null,
        /** Момент последней смены состояния. */
        val sinceMs: Long = 0L,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /** true пока тоннель стартует или уже поднят. */
    val live: Boolean get() = _state.value.phase == Phase.STARTING || _state.value.phase == Phase.UP
    val isUp: Boolean get() = _state.value.phase == Phase.UP
    val target: Target? get() = _state.value.target

    fun starting(t: Target) = set(Phase.STARTING, t, null)
    fun up(t: Target) = set(Phase.UP, t, null)
    /**
     * FAILED keeps the current target so the failed upstream stays visible, while OFF clears it.
     */
    fun failed(reason: String) = set(Phase.FAILED, _state.value.target, reason)
    fun off(reason: String? = null) = set(Phase.OFF, null, reason)

    /** Обновить только id канала, сохранив фазу, upstream и время. */
    fun retarget(channelId: Long) {
        val cur = _state.value
        val t = cur.target ?: return
        // Nothing is emitted without a target or when the channel already matches; copy keeps
        // phase, reason and sinceMs.
        if (t.channelId == channelId) return
        _state.value = cur.copy(target = t.copy(channelId = channelId))
    }

    private fun set(phase: Phase, target: Target?, reason: String?) {
        val cur = _state.value
        // Unchanged writes return early so sinceMs keeps the time of the first transition;
        // otherwise a repeated call would emit a new State differing only in its timestamp.
        if (cur.phase == phase && cur.target == target && cur.reason == reason) return
        _state.value = State(phase, target, reason, System.currentTimeMillis())
    }
}
