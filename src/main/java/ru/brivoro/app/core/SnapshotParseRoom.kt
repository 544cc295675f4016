package ru.brivoro.app.core

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to Snapshot.Companion.parseRoom; a receiver other than the companion makes
 * invoke throw.
 */
internal class SnapshotParseRoom(o: Any?) : FunctionReferenceImpl(
    1, o, Snapshot.Companion::class.java,
    "parseRoom", "parseRoom(Ljava/lang/Object;)Lru/brivoro/app/core/RoomUi;", 0,
), Function1<Any, RoomUi> {
    override fun invoke(p1: Any): RoomUi = (receiver as Snapshot.Companion).parseRoom(p1)
}
