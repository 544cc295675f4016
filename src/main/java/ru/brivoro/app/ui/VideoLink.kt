package ru.brivoro.app.ui

/** A link to a video on some service, with its thumbnail sources and optional embed URL. */
data class VideoLink(
    val service: String,
    val url: String,
    val thumbDirect: String?,
    val thumbJson: Pair<String, String>?,
    val embed: String? = null,
)
