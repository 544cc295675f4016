package ru.brivoro.app.core

/**
 * replyNick and replySnippet default to null, so lines without a quote can omit them.
 */
data class ChatLineUi(
    val nick: String,
    val body: String,
    val ts: Long,
    val system: Boolean,
    val file: ChatFileUi?,
    /** Nick of the person whose message THIS one quotes (the "reply" strip above the body); null if none. */
    val replyNick: String? = null,
    /** Body snippet of the quoted message; null if none. */
    val replySnippet: String? = null,
)
