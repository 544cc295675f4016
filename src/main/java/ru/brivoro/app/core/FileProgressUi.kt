/*
 * Holds transfer progress as got out of total bytes; failed is null unless an error text is set.
 */
package ru.brivoro.app.core

data class FileProgressUi(
    val got: Long,
    val total: Long,
    val done: Boolean,
    val failed: String?,
)
