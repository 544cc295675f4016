package ru.brivoro.app.core

/** A server found on the local network, as shown in the UI. */
data class LanServerUi(val name: String, val host: String, val port: Int, val users: Int)
