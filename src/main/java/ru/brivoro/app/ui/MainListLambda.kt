package ru.brivoro.app.ui

import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.Snapshot

/** Builds the items of the main screen's lazy list from the captured state and callbacks. */
class MainListLambda(
    val firstList: List<*>,
    val secondList: List<*>,
    val thirdList: List<*>,
    val snapshot: Snapshot,
    val id: Long,
    val firstState: MutableState<*>,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val model: GsViewModel,
    val action: Function0<*>,
    val firstText: String,
    val preferences: SharedPreferences,
    val secondState: MutableState<*>,
    val optionalId: Long?,
    val firstHandler: Function1<*, *>,
    val secondText: String,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val thirdText: String,
    val secondHandler: Function1<*, *>,
    val map: Map<*, *>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val thirdHandler: Function1<*, *>,
    val lexicon: Lexicon
) : Function1<Any?, Any?> {

    /**
     * scope must be a LazyListScope; null or any other type makes the cast throw.
     */
    override fun invoke(scope: Any?): Any? {
        // Captured values pass positionally with scope last; the three lists, seven states, three
        // texts and three handlers share types, so a swapped pair compiles yet feeds the wrong
        // data.
        return mainListBody(firstList, secondList, thirdList, snapshot, id, firstState, launcher, model, action,
            firstText, preferences, secondState, optionalId, firstHandler, secondText, thirdState, fourthState,
            thirdText, secondHandler, map, fifthState, sixthState, seventhState, thirdHandler, lexicon,
            scope as LazyListScope)
    }
}
