package ru.brivoro.app.core

/** Metadata of a file attached to a text message */
data class ChatFileUi(
    val fileId: Long,
    val from: Long,
    val ownerAcc: Long,
    val name: String,
    val kind: String,
    val size: Long,
    val hasThumb: Boolean,
)
