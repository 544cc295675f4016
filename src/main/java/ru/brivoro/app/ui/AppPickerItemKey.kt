/*
 * Turns a list index into the key of the row at that index.
 */
package ru.brivoro.app.ui

internal class AppPickerItemKey(
  private val key: (AppRow) -> Any?,
  private val items: List<AppRow>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
