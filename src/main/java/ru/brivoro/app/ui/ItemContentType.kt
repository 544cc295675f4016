/*
 * Builds a per-index content-type lambda that reads items[i] but always returns null.
 */
package ru.brivoro.app.ui

private fun itemContentType(items: List<Any?>) = { i: Int -> items[i]; null }
