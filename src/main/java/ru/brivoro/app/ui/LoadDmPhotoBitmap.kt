package ru.brivoro.app.ui

import androidx.compose.ui.graphics.ImageBitmap
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.Images

// Decodes the DM photo bytes from the view model, or null when there are none.
internal suspend fun loadDmPhotoBitmap(
    vm: GsViewModel,
    peer: Long,
    ts: Long,
): ImageBitmap? =
    vm.dmImage(peer, ts)?.let(Images::decodeLimited)
