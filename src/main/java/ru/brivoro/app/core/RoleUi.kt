/*
 * Immutable record of a role name and its freq, with an optional duty string that can be left out.
 */
package ru.brivoro.app.core

data class RoleUi(
    val name: String,
    val freq: Int,
    val duty: String = "",
)
