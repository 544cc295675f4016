package ru.brivoro.app.core

/** Что показать под сообщением: реакции [(эмодзи,число,выбрано?)] и число комментариев. */
data class MsgMetaUi(val reactions: List<Triple<String, Int, Boolean>>, val comments: Int)
