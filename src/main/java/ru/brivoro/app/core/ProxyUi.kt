/*
 * Holds a channel's transport proxy settings, with two derived checks: whether the proxy can be
 * used and whether a password is still needed.
 */
package ru.brivoro.app.core

/**
 * Сводка транспортного прокси канала.
 * [consent] — пользователь уже согласился.
 */
data class ProxyUi(
    val channelId: Long,
    val ver: Int,
    val kind: Int,
    val host: String,
    val port: Int,
    val user: String,
    val pass: String,
    val share: Int,
    val apps: List<String>,
    val consent: Boolean,
) {
    /**
     * Usable only with a non-empty host and a positive port, so port 0 gives false.
     */
    val usable get() = host.isNotEmpty() && port > 0
    /**
     * True only when a user is set but the password is empty; an empty user never asks for one.
     */
    val passMissing get() = !user.isEmpty() && pass.isEmpty()
}
