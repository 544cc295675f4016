/*
 * Creates one native Core per process on first use and forwards JSON commands to it. Each
 * state-change callback from the core becomes a value-less tick on a shared flow, which tells
 * collectors to read the state again. init must run before get or any cmd call.
 */
package ru.brivoro.app.core

import android.content.Context
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject
import uniffi.gsmobile.Core
import uniffi.gsmobile.CoreListener

/**
 * Тонкая обёртка над UniFFI Core.
 */
object CoreBridge {
    @Volatile private var core: Core? = null
    /**
     * A replay of one gives a late collector the latest tick at once. When the buffer is full the
     * oldest tick is dropped, since ticks carry no data.
     */
    val stateTick = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun init(context: Context) {
        if (core != null) return
        synchronized(this) {
            if (core != null) return
            val dataDir = context.filesDir.absolutePath
            core = Core(dataDir, listener = object : CoreListener {
                override fun onStateChanged() {
                    stateTick.tryEmit(Unit)
                }
            })
        }
    }

    fun get(): Core = core ?: error("CoreBridge.init() не вызван")

    /**
     * A bare command is sent as a quoted JSON string, while the overloads below send a one-key
     * object of the form {name: payload}.
     */
    fun cmd(name: String) { get().commandJson(JSONObject.quote(name)) }
    fun cmd(name: String, build: JSONObject.() -> Unit) {
        val payload = JSONObject().apply(build)
        get().commandJson(JSONObject().put(name, payload).toString())
    }
    fun cmdValue(name: String, value: Any?) {
        get().commandJson(JSONObject().put(name, value).toString())
    }
}
