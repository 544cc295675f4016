/*
 * Builds a click handler for a channel row. It joins the channel only when it is not already
 * current, and it skips the password prompt whenever a password is stored for this scope and
 * channel name.
 */
package ru.brivoro.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChannelPrefs
import ru.brivoro.app.core.ChannelUi
import ru.brivoro.app.core.Snapshot

/** Переход в канал; для канала с паролем без сохранённого пароля — запрос пароля. */
internal fun ChannelJoinAction(
    ch: ChannelUi, snap: Snapshot, prefs: SharedPreferences, prefScope: String,
    vm: GsViewModel, onClose: () -> Unit, askPassword: MutableState<ChannelUi?>,
): () -> Unit = {
    if (ch.id != snap.currentChannel) {
        // A password channel first looks up a stored password by scope and name.
        if (ch.hasPassword) {
            val saved = ChannelPrefs.password(prefs, prefScope, ch.name)
            if (saved != null) {
                vm.joinChannel(ch.id, saved); onClose()
            } else {
                // No join and no close here; the chosen channel is only stored in askPassword.
                askPassword.value = ch
            }
        } else { vm.joinChannel(ch.id, null); onClose() }
    } else {
        // The channel is already current, so the handler only closes.
        onClose()
    }
}
