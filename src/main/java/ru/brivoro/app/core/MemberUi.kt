package ru.brivoro.app.core

/** Участник сервера + статус последнего входа. */
data class MemberUi(
    val acc: Long,
    val nick: String,
    val online: Boolean,
    val lastSeen: Long,
)
