/*
 * Turns the core's connection status, sent either as a bare string or as a one-key JSON object,
 * into a closed set of states for the app; any input it does not recognize becomes Disconnected.
 */
package ru.brivoro.app.core

import org.json.JSONObject

sealed class ConnState {
    data object Disconnected : ConnState()
    data object Connecting   : ConnState()
    data object Connected    : ConnState()
    data class Reconnecting(val info: String) : ConnState()
    data class Error(val message: String) : ConnState()

    companion object {
        /**
         * An object that has both keys becomes Reconnecting, because that key is checked first.
         */
        fun parse(v: Any?): ConnState = when (v) {
            "Disconnected" -> Disconnected
            "Connecting"   -> Connecting
            "Connected"    -> Connected
            is JSONObject  -> when {
                v.has("Reconnecting") -> Reconnecting(v.optString("Reconnecting"))
                v.has("Error")        -> Error(v.optString("Error"))
                else                  -> Disconnected
            }
            else           -> Disconnected
        }
    }
}
