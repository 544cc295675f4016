package ru.brivoro.app.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import org.json.JSONObject
import ru.brivoro.app.Notifications
import ru.brivoro.app.core.ConnState
import ru.brivoro.app.core.CoreBridge

/** Обработчик кнопки «Ответить» в уведомлении о личном сообщении:
 * берёт текст из [RemoteInput], отправляет его через ядро и обновляет уведомление. */
class DmReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val peer = intent.getLongExtra("peer_acc", 0L)
        // A missing or non-positive peer id is ignored.
        if (peer <= 0L) return
        // Text is trimmed and capped at 4000 chars. A blank reply sends nothing.
        val text = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence("key_reply_text")?.toString()?.trim()
            ?.take(4000).orEmpty()
        if (text.isEmpty()) return

        // The block's value is passed on as the error text, including sendDm's result.
        val error = runCatching {
            // Ядро могло ещё не подняться в этом процессе.
            CoreBridge.init(context.applicationContext)
            if (!connected()) "нет связи с сервером — открой приложение и отправь ещё раз"
            else CoreBridge.get().sendDm(peer.toULong(), text, null)
        }.fold({ it }, { "приложение не смогло запустить ядро" })
        // The notification is updated whether or not sending succeeded.
        Notifications.dmReplied(context, peer, text, error)
    }

    /** Есть ли сейчас соединение по снимку состояния ядра. */
    private fun connected(): Boolean = runCatching {
        // Any failure to read or parse the snapshot counts as disconnected.
        ConnState.parse(JSONObject(CoreBridge.get().snapshotJson()).opt("conn")) is ConnState.Connected
    }.getOrDefault(false)
}
