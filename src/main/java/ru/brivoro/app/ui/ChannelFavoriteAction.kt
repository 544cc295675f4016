/*
 * Builds a click handler that passes the channel's name to the favorite toggle callback.
 */
package ru.brivoro.app.ui

import ru.brivoro.app.core.ChannelUi

internal fun ChannelFavoriteAction(onToggleFavorite: (String) -> Unit, ch: ChannelUi): () -> Unit =
    { onToggleFavorite(ch.name) }
