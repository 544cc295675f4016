package ru.brivoro.app.core

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to Snapshot.Companion.parseChatLine; the receiver must be that companion
 * object.
 */
internal class SnapshotParseChatLine(o: Any?) : FunctionReferenceImpl(
    1, o, Snapshot.Companion::class.java,
    "parseChatLine", "parseChatLine(Ljava/lang/Object;)Lru/brivoro/app/core/ChatLineUi;", 0,
), Function1<Any, ChatLineUi> {
    override fun invoke(p1: Any): ChatLineUi = (receiver as Snapshot.Companion).parseChatLine(p1)
}
