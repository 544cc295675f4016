package ru.brivoro.app.core

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to Snapshot.Companion.parseUser; any other receiver makes invoke throw
 * ClassCastException.
 */
internal class SnapshotParseUser(o: Any?) : FunctionReferenceImpl(
    1, o, Snapshot.Companion::class.java,
    "parseUser", "parseUser(Ljava/lang/Object;)Lru/brivoro/app/core/UserUi;", 0,
), Function1<Any, UserUi> {
    override fun invoke(p1: Any): UserUi = (receiver as Snapshot.Companion).parseUser(p1)
}
