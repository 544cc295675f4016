package ru.brivoro.app.core

/** Голосование: [candidates] — кого можно выбрать, [deadlineMs] — до какого момента. */
data class SquadVoteUi(
    val candidates: List<Long>,
    val deadlineMs: Long,
)
