/*
 * Immutable record of a public server's name, host, port and region, with ping and online status
 * that may be null.
 */
package ru.brivoro.app.core

data class PublicServerUi(
    val name: String,
    val host: String,
    val port: Int,
    val region: String,
    val pingMs: Int?,
    val online: Boolean?,
)
