package ru.brivoro.app.core

/** Строка журнала закреплений: кто/когда закрепил + сниппет сообщения. */
data class PinnedUi(val ts: Long, val nick: String, val snippet: String)
