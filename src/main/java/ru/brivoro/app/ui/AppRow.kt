/*
 * Immutable row pairing a package and label with a recommended flag.
 */
package ru.brivoro.app.ui

internal data class AppRow(val pkg: String, val label: String, val recommended: Boolean)
