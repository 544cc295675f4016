package ru.brivoro.app.ui

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.brivoro.app.GsViewModel

/**
 * Сохраняет JPEG аватара в avatar.jpg (ошибки записи игнорируются) и отправляет его через [GsViewModel].
 */
internal class AvatarSave(
    private val vm: GsViewModel,
    private val jpeg: ByteArray,
    private val context: Context,
) {
    suspend fun run() {
        // The local copy is best effort. A failed write is swallowed and the avatar is still sent.
        withContext(Dispatchers.IO) { runCatching { File(context.filesDir, "avatar.jpg").writeBytes(jpeg) } }
        vm.setAvatar(jpeg)
        GsToast.show("Аватар отправлен")
    }
}
