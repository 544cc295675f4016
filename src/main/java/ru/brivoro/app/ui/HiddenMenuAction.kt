/*
 * Builds a click handler that writes the given name into hiddenMenu.
 */
package ru.brivoro.app.ui

import androidx.compose.runtime.MutableState

internal fun HiddenMenuAction(name: String, hiddenMenu: MutableState<String?>): () -> Unit =
    { hiddenMenu.value = name }
