/*
 * Click handler that toggles one row's package in the shared selection.
 */
package ru.brivoro.app.ui

import androidx.compose.runtime.MutableState

internal class AppPickerSelectAction(
  private val app: AppRow,
  private val selection: MutableState<Set<String>>,
) : () -> Unit {
  override fun invoke() {
    // Assigns a new set rather than editing the old one: for package b, {a} becomes {a, b}, and
    // clicking again gives {a}.
    selection.value = if (selection.value.contains(app.pkg)) selection.value - app.pkg
    else selection.value + app.pkg
  }
}
