package ru.brivoro.app.ui

import androidx.compose.runtime.Composer
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.Snapshot

/** Composable content of the main screen, bound to the captured state and callbacks. */
class MainContentLambda(
    val snapshot: Snapshot,
    val model: GsViewModel,
    val id: Long,
    val firstAction: Function0<*>,
    val handler: Function1<*, *>,
    val secondAction: Function0<*>,
    val firstToggle: Boolean,
    val secondToggle: Boolean,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val thirdToggle: Boolean,
    val fifthAction: Function0<*>,
    val sixthAction: Function0<*>,
    val seventhAction: Function0<*>,
    val eighthAction: Function0<*>,
    val ninthAction: Function0<*>,
    val tenthAction: Function0<*>,
    val firstFlags: Int,
    val secondFlags: Int,
    val thirdFlags: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Both arguments are cast, not checked: a null or non-Composer composer, or a non-Int flags
     * value, throws here.
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        // Order must match the body's parameters; the many Function0 and Boolean values would
        // compile in any order.
        return mainContentBody(snapshot, model, id, firstAction, handler, secondAction, firstToggle, secondToggle,
            thirdAction, fourthAction, thirdToggle, fifthAction, sixthAction, seventhAction, eighthAction,
            ninthAction, tenthAction, firstFlags, secondFlags, thirdFlags, composer as Composer, flags as Int)
    }
}
