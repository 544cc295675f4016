package ru.brivoro.app.ui

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.fitImageRes

/**
 * Готовит аватар из ресурса [res], сохраняет его в avatar.jpg и отправляет через [GsViewModel].
 * Если изображение подготовить не удалось, ничего не делает.
 */
internal class AvatarLoad(private val vm: GsViewModel, private val context: Context, private val res: Int) {
    suspend fun run() {
        val jpeg = withContext(Dispatchers.IO) {
            // A null from fitImageRes skips both saving and sending. A failed file write does not,
            // so the avatar is still sent.
            fitImageRes(context, res, 256, 57344)?.also {
                runCatching { File(context.filesDir, "avatar.jpg").writeBytes(it) }
            }
        } ?: return
        vm.setAvatar(jpeg)
        GsToast.show("Аватар отправлен")
    }
}

/** Готовый аватар из пака ([Art.avatars]) становится своим. */
internal suspend fun selectAvatar(vm: GsViewModel, context: Context, res: Int) = AvatarLoad(vm, context, res).run()
