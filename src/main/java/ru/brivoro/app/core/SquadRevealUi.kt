/*
 * Immutable record of a commander id, a seed and a roles deadline in milliseconds.
 */
package ru.brivoro.app.core

data class SquadRevealUi(
    val commander: Long,
    val seed: Long,
    val rolesDeadlineMs: Long,
)
