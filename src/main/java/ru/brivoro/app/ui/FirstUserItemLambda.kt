package ru.brivoro.app.ui

import androidx.compose.runtime.Composer
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.Snapshot
import ru.brivoro.app.core.UserUi

/** Composable content for a user entry, bound to the captured state and callbacks. */
class FirstUserItemLambda(
    val user: UserUi,
    val snapshot: Snapshot,
    val model: GsViewModel,
    val id: Long,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val flags: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The casts throw if composer isn't a Composer or changed isn't an Int.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // firstAction and secondAction share a type, so keep their order.
        return firstUserItemBody(user, snapshot, model, id, firstAction, secondAction, flags, composer as Composer,
            changed as Int)
    }
}
