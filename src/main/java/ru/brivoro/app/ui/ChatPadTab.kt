/*
 * Lists the two tabs of the chat input pad: emoji and stickers.
 */
package ru.brivoro.app.ui

enum class ChatPadTab { EMOJI, STICKERS }
