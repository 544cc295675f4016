package ru.brivoro.app.core

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to Snapshot.Companion.parsePmLine; the receiver must be that companion or the
 * cast fails.
 */
internal class SnapshotParsePmLine(o: Any?) : FunctionReferenceImpl(
    1, o, Snapshot.Companion::class.java,
    "parsePmLine", "parsePmLine(Ljava/lang/Object;)Lru/brivoro/app/core/PmLineUi;", 0,
), Function1<Any, PmLineUi> {
    override fun invoke(p1: Any): PmLineUi = (receiver as Snapshot.Companion).parsePmLine(p1)
}
