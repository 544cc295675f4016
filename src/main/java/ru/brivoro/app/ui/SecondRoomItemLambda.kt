package ru.brivoro.app.ui

import androidx.compose.runtime.Composer
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.RoomUi
import ru.brivoro.app.core.Snapshot

/** Composable content for a room entry, bound to the captured state and callback. */
class SecondRoomItemLambda(
    val room: RoomUi,
    val snapshot: Snapshot,
    val model: GsViewModel,
    val id: Long,
    val action: Function0<*>,
    val flags: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Both casts throw on null or wrongly typed arguments.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // flags and changed are both Int; keep the captured flags first.
        return secondRoomItemBody(room, snapshot, model, id, action, flags, composer as Composer, changed as Int)
    }
}
