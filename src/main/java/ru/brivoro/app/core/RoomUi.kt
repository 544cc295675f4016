/*
 * Immutable room record holding its id, parent id, name, user count, voice and temp flags,
 * expiresAt and ownerAcc.
 */
package ru.brivoro.app.core

data class RoomUi(
    val id: Long,
    val parent: Long,
    val name: String,
    val userCount: Int,
    val voice: Boolean,
    val temp: Boolean,
    val expiresAt: Long,
    val ownerAcc: Long,
)
