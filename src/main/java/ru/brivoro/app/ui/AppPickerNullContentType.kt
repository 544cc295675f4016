/*
 * Content-type function that returns null for every row and ignores its argument.
 */
package ru.brivoro.app.ui

internal object AppPickerNullContentType : Function1<AppRow, Nothing?> {
  override fun invoke(app: AppRow) = null
}
