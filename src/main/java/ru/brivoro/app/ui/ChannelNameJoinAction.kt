/*
 * Builds a handler that joins a channel by name, passing the password stored for that name and
 * scope, possibly null, then always closes.
 */
package ru.brivoro.app.ui

import android.content.SharedPreferences
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChannelPrefs

internal fun ChannelNameJoinAction(
    vm: GsViewModel, name: String, prefs: SharedPreferences, prefScope: String,
    onClose: () -> Unit,
): () -> Unit = {
    vm.joinChannelByName(name, ChannelPrefs.password(prefs, prefScope, name))
    onClose()
}
