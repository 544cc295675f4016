/*
 * Serves UI strings from the core's key→text JSON map and falls back to the built-in Russian text
 * for each key. The map is parsed once, on first use. If the core or parsing fails, the map stays
 * empty, so every getter returns its fallback. Texts that depend on a number or a channel call the
 * core on each call instead, and catch any Throwable.
 */
package ru.brivoro.app.ui

import org.json.JSONObject

import uniffi.gsmobile.onAirText
import uniffi.gsmobile.peopleText
import uniffi.gsmobile.stringsJson
import uniffi.gsmobile.chatWelcomeBody as coreChatWelcomeBody
import uniffi.gsmobile.chatWelcomeTitle as coreChatWelcomeTitle

/**
 * Локализованные строки ядра: ядро отдаёт карту ключ→текст; если ключа нет,
 * текст пустой или ядро недоступно — берётся русский текст по умолчанию.
 */
object GsStrings {
    /**
     * Because the catch turns any failure into an empty JSONObject, the lazy value still succeeds,
     * so a failed core is not asked again later.
     */
    private val map: JSONObject by lazy {
        try { JSONObject(stringsJson()) } catch (e: Throwable) { JSONObject() }
    }

    /**
     * optString gives the fallback only when the key is absent; ifBlank also replaces an empty or
     * whitespace-only value, so "voice_off": "" still yields the Russian text.
     */
    private fun s(key: String, fallback: String): String =
        map.optString(key, fallback).ifBlank { fallback }

    /**
     * Each property is a getter, so every read does a fresh lookup in the cached map rather than
     * storing the string.
     */
    val voiceOff: String get() = s("voice_off", "Эфир выключен — тебя не слышно и ты не слышишь")
    val voiceOffSpeaking: String get() = s("voice_off_speaking", "Ты говоришь, но ЭФИР ВЫКЛЮЧЕН — тебя не слышно!")
    val voiceOffAction: String get() = s("voice_off_action", "Включить эфир")
    val reconnectCalm: String get() = s("reconnect_calm", "вы никуда не вышли — сейчас вернём")
    val textRoom: String get() = s("text_room", "Комната только для переписки")

    val reconnectBroadcast: String get() = s("reconnect_broadcast", "трансляция на паузе, вернётся сама")
    val textRoomLine: String get() = s("text_room_line", "Комната только для переписки — голос в ней не передаётся")
    val textRoomHint: String get() = s("text_room_hint", "Голос в ней не передаётся — для разговора зайди в голосовую комнату или в сам канал.")
    val dmEmpty: String get() = s("dm_empty", "Здесь пока пусто — напиши первым")

    /** Тексты с числом формирует ядро; при ошибке — простой русский вариант. */
    fun onAir(n: Int): String = try { onAirText(n.toUInt()) } catch (e: Throwable) { "$n в эфире" }
    fun people(n: Int): String = try { peopleText(n.toUInt()) } catch (e: Throwable) { "$n человек" }

    /** Приветствие пустого чата канала; при ошибке ядра тело — обычный `chat_empty`. */
    fun chatWelcomeTitle(channel: String): String =
        try { coreChatWelcomeTitle(channel) } catch (e: Throwable) { "Добро пожаловать в «$channel»!" }

    /**
     * toUByte keeps only the low 8 bits of theme, so 257 reaches the core as 1. The fallback goes
     * through the map lookup for chat_empty.
     */
    fun chatWelcomeBody(theme: Int): String =
        try { coreChatWelcomeBody(theme.toUByte()) } catch (e: Throwable) { chatEmpty }

    val defaultNick: String get() = s("default_nick", "Без имени")

    /**
     * chatEmpty and dmEmpty share the same fallback text but use separate keys, so the core can
     * word them differently.
     */
    val chatEmpty: String get() = s("chat_empty", "Здесь пока пусто — напиши первым")
    val historyLoading: String get() = s("history_loading", "Загружаю более ранние…")
    val historyMore: String get() = s("history_more", "Показать более ранние…")
    val chatOpenThread: String get() = s("chat_open_thread", "Открыть комментарии")

    /** «N комментариев» с русской формой слова. */
    fun replyCountLabel(n: Int): String = "$n " + ruPlural(n, "комментарий", "комментария", "комментариев")

}
