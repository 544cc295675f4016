/*
 * Checkbox handler: checked adds the row's package to the shared selection, and unchecked removes
 * it.
 */
package ru.brivoro.app.ui

import androidx.compose.runtime.MutableState

internal class AppPickerSelectToggle(
  private val app: AppRow,
  private val selection: MutableState<Set<String>>,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    // Adding a name already present, or removing one that is absent, leaves the set's contents
    // unchanged.
    selection.value = if (checked) selection.value + app.pkg
    else selection.value - app.pkg
  }
}
