package ru.brivoro.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.Snapshot

/** Composable panel of the main screen, bound to the captured state and callbacks. */
class MainPanelLambda(
    val snapshot: Snapshot,
    val model: GsViewModel,
    val id: Long,
    val preferences: SharedPreferences,
    val text: String,
    val firstHandler: Function1<*, *>,
    val set: Set<*>,
    val firstBiHandler: Function2<*, *, *>,
    val secondBiHandler: Function2<*, *, *>,
    val secondHandler: Function1<*, *>,
    val firstAction: Function0<*>,
    val toggle: Boolean,
    val secondAction: Function0<*>,
    val thirdHandler: Function1<*, *>,
    val fourthHandler: Function1<*, *>,
    val firstFlags: Int,
    val secondFlags: Int,
    val thirdFlags: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Casts throw if composer isn't a Composer or changed isn't an Int.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Four Function1 handlers, two Function2 handlers and three flag Ints are positional;
        // reordering same-typed ones compiles but misroutes them.
        return mainPanelBody(snapshot, model, id, preferences, text, firstHandler, set, firstBiHandler,
            secondBiHandler, secondHandler, firstAction, toggle, secondAction, thirdHandler, fourthHandler,
            firstFlags, secondFlags, thirdFlags, composer as Composer, changed as Int)
    }
}
