package ru.brivoro.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ChannelUi
import ru.brivoro.app.core.Snapshot

/** Composable content for a channel entry, bound to the captured state and callbacks. */
class FifthChannelItemLambda(
    val channel: ChannelUi,
    val snapshot: Snapshot,
    val model: GsViewModel,
    val preferences: SharedPreferences,
    val id: Long,
    val toggle: Boolean,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val fifthAction: Function0<*>,
    val sixthAction: Function0<*>,
    val firstFlags: Int,
    val secondFlags: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * A null or non-Composer composer, or a non-Int changed, makes the casts throw.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Six Function0 actions and two Int flag sets pass positionally; reordering them compiles
        // but misroutes callbacks.
        return fifthChannelItemBody(channel, snapshot, model, preferences, id, toggle, firstAction, secondAction,
            thirdAction, fourthAction, fifthAction, sixthAction, firstFlags, secondFlags, composer as Composer,
            changed as Int)
    }
}
