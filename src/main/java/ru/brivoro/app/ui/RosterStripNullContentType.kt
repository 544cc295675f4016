/*
 * A single shared function that ignores its argument and always returns null.
 */
package ru.brivoro.app.ui

internal object RosterStripNullContentType : (Any?) -> Any? {
	override fun invoke(p1: Any?): Nothing? {
		return null
	}
}
