package ru.brivoro.app.core

/** Строка ЛС: свой/чужой + тело. */
data class PmLineUi(val fromMe: Boolean, val body: String, val ts: Long)
