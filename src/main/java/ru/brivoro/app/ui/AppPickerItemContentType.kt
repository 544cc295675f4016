/*
 * Maps a list index to the content type of the row at that index, using the given per-row
 * function.
 */
package ru.brivoro.app.ui

internal class AppPickerItemContentType(
  private val contentType: (AppRow) -> Any?,
  private val items: List<AppRow>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
