/*
 * Holds diagnostic lines in a thread-safe queue shared process-wide.
 */
package ru.brivoro.app.broadcast

import java.util.concurrent.ConcurrentLinkedQueue

/** Очередь диагностических строк. */
object GsDiag {
    val lines = ConcurrentLinkedQueue<String>()
}
