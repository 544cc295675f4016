package ru.brivoro.app.core

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to Snapshot.Companion.parseChannel; the receiver must be that companion or
 * invoke throws.
 */
internal class SnapshotParseChannel(o: Any?) : FunctionReferenceImpl(
    1, o, Snapshot.Companion::class.java,
    "parseChannel", "parseChannel(Ljava/lang/Object;)Lru/brivoro/app/core/ChannelUi;", 0,
), Function1<Any, ChannelUi> {
    override fun invoke(p1: Any): ChannelUi = (receiver as Snapshot.Companion).parseChannel(p1)
}
