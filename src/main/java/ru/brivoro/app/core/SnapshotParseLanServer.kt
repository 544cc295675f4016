package ru.brivoro.app.core

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * One-argument reference to Snapshot.Companion.parseLanServer; a non-companion receiver makes
 * invoke throw ClassCastException.
 */
internal class SnapshotParseLanServer(o: Any?) : FunctionReferenceImpl(
    1, o, Snapshot.Companion::class.java,
    "parseLanServer", "parseLanServer(Ljava/lang/Object;)Lru/brivoro/app/core/LanServerUi;", 0,
), Function1<Any, LanServerUi> {
    override fun invoke(p1: Any): LanServerUi = (receiver as Snapshot.Companion).parseLanServer(p1)
}
