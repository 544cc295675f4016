package ru.brivoro.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.fitImage

/// Scale + encode a chosen DM photo off the main thread, then send it as an image
/// attachment (the caption rides along as the message text, may be empty).
suspend fun sendDmPhoto(
    vm: GsViewModel, peer: Long, context: Context, uri: Uri,
    input: MutableState<TextFieldValue>,
) {
    // Decoding and scaling run on the IO dispatcher; a null result means the photo could not be
    // prepared.
    val bytes = withContext(Dispatchers.IO) { fitImage(context, uri, 1600, 921_600) }
    if (bytes == null) { GsToast.show("Картинку не удалось подготовить"); return }
    val caption = input.value.text.trim()
    vm.sendDm(peer, caption, bytes)
    // The caption is cleared only after sendDm; a failed preparation keeps it.
    input.value = TextFieldValue()
}
