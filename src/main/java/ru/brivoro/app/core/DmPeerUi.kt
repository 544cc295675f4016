/*
 * Holds a summary of one peer's conversation for the UI: presence, a preview of the last message
 * and the unread count.
 */
package ru.brivoro.app.core

data class DmPeerUi(
    val acc: Long,
    val nick: String,
    val online: Boolean,
    val lastSeen: Long,
    val lastBody: String,
    val lastTs: Long,
    val unread: Int,
)
