/*
 * Builds a click handler that passes this channel to the menu callback.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.ChannelUi

internal fun ChannelMenuAction(onChannelMenu: (ChannelUi) -> Unit, ch: ChannelUi): () -> Unit =
    { onChannelMenu(ch) }
