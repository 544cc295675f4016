/*
 * Holds a channel id with its pin string and an expires value.
 */
package ru.brivoro.app.core

data class ChannelPinUi(
    val channelId: Long,
    val pin: String,
    val expires: Long,
)
