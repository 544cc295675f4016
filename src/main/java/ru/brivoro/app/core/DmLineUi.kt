/*
 * Holds one direct-message line for the UI; hasImage is false unless it is set.
 */
package ru.brivoro.app.core

data class DmLineUi(
    val from: Long,
    val body: String,
    val ts: Long,
    val hasImage: Boolean = false,
)
