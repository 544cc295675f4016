package ru.brivoro.app.core

/**
 * Модель пользователя канала для отображения в UI.
 */
data class UserUi(
    val userId: Long,
    val nickname: String,
    val channelId: Long,
    val speaking: Boolean,
    val muted: Boolean,
    val isAdmin: Boolean,
    val status: String,
    val serverMuted: Boolean,
    val hasAvatar: Boolean,
    val avatarVer: Long,
    val isCommander: Boolean,
    val role: String?,
    val freq: Int,
)
