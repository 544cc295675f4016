package ru.brivoro.app.core

/**
 * Опрос канала. counts — число голосов по вариантам; myVote — выбранный вариант
 * (null = не голосовал); author — кто разместил.
 */
data class PollUi(
    val question: String,
    val options: List<String>,
    val counts: List<Int>,
    val myVote: Int?,
    val author: String,
    val closed: Boolean,
)
