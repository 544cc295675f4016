package ru.brivoro.app.core

/**
 * Разобранный инвайт, ожидающий подключения.
 * [notBeforeMs]: момент, раньше которого его не обрабатывать.
 */
object PendingJoin {
    @Volatile
    var value: Invite.Join? = null

    /**
     * Default 0 means the invite may be handled immediately.
     */
    @Volatile
    var notBeforeMs: Long = 0L
}
