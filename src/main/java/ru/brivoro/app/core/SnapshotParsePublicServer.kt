package ru.brivoro.app.core

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Reference to Snapshot.Companion.parsePublicServer; a receiver other than that companion makes
 * invoke throw.
 */
internal class SnapshotParsePublicServer(o: Any?) : FunctionReferenceImpl(
    1, o, Snapshot.Companion::class.java,
    "parsePublicServer", "parsePublicServer(Ljava/lang/Object;)Lru/brivoro/app/core/PublicServerUi;", 0,
), Function1<Any, PublicServerUi> {
    override fun invoke(p1: Any): PublicServerUi = (receiver as Snapshot.Companion).parsePublicServer(p1)
}
