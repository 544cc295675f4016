/*
 * Holds one server entry's name, addr, status text and local flag, and gains value equality and
 * copy as a data class.
 */
package ru.brivoro.app.ui

data class ServerRow(val name: String, val addr: String, val status: String, val local: Boolean)
