package ru.brivoro.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ru.brivoro.app.core.Snapshot

// Captures the arguments of a composable call so it can be recomposed.
class VideoScreenLambda7(private val firstLong: Long, private val firstMap: SnapshotStateMap<Long, Long>, private val snapshot: Snapshot, private val secondLong: Long, private val secondMap: SnapshotStateMap<Long, Float>, private val thirdMap: SnapshotStateMap<Long, Float>, private val callback: () -> Long, private val changed: Int) : Function2<Composer, Int, kotlin.Unit> {
    /**
     * Passes the captured arguments and changed flags through unchanged; composer and force come
     * from each recomposition call, so argument order must match videoScreenLambda7.
     */
    override fun invoke(composer: Composer, force: Int): kotlin.Unit = videoScreenLambda7(firstLong, firstMap, snapshot, secondLong, secondMap, thirdMap, callback, changed, composer, force)
}
