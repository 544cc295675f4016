/*
 * Callback that stores the raw address in the shared state and then passes its normalizeAddr
 * result, with the nick, to onConnect.
 */
package ru.brivoro.app.ui

import androidx.compose.runtime.MutableState
import uniffi.gsmobile.normalizeAddr

internal class ConnectClickAction(
    private val address: String,
    private val onConnect: (String, String) -> Unit,
    private val nick: String,
    private val addr: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The shared state gets the address as given, not the normalized form.
        addr.value = address
        onConnect(normalizeAddr(address), nick)
    }
}
