/*
 * Callback that copies the given address into the shared address state when invoked.
 */
package ru.brivoro.app.ui

import androidx.compose.runtime.MutableState

internal class AddrSelectAction(
    private val address: String,
    private val addr: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        addr.value = address
    }
}
