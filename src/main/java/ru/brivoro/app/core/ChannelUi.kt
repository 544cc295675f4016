package ru.brivoro.app.core

/** Channel as rendered in UI */
data class ChannelUi(
    val id: Long,
    val name: String,
    val userCount: Int,
    val hasPassword: Boolean,
    val owner: Long?,
    val hasEmblem: Boolean,
    val emblemVer: Long,
)
