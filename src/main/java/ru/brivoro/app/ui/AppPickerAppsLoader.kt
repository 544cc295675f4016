/*
 * Loads the picker's app rows through installedApps, in the form of a suspend block that takes a
 * scope and a continuation.
 */
package ru.brivoro.app.ui

import android.content.Context
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal class AppPickerAppsLoader(
  private val context: Context,
  private val recommended: List<String>,
) : Function2<CoroutineScope, Continuation<List<AppRow>>, Any?> {
  /**
   * Returns the list at once, and leaves the scope and continuation unused.
   */
  override fun invoke(scope: CoroutineScope, continuation: Continuation<List<AppRow>>): Any? =
    installedApps(context, recommended)
}
