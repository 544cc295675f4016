package ru.brivoro.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ProxyUi

class ProxyScreenLambda43(
  private val model: GsViewModel,
  private val ui: ProxyUi,
  private val context: Context,
  private val onResult: (String) -> Unit,
  private val onDone: () -> Unit,
  private val checked: MutableState<Boolean?>,
) : Function1<Boolean, Unit> {
  override fun invoke(checked: Boolean) {
    proxyScreenToggle43(
      model = model, ui = ui,
      context = context, onResult = onResult, onDone = onDone,
      checked = this.checked, value = checked
    )
  }
}
