package ru.brivoro.app.ui

import androidx.compose.runtime.Composer
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.UserUi

/** Composable content for a user entry, bound to the captured state and callbacks. */
class SecondUserItemLambda(
    val user: UserUi,
    val snapshot: Snapshot,
    val model: GsViewModel,
    val id: Long,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val flags: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * A null or wrongly typed composer or changed makes these casts throw.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Both actions are Function0, so a swap would still compile.
        return secondUserItemBody(user, snapshot, model, id, firstAction, secondAction, flags, composer as Composer,
            changed as Int)
    }
}
