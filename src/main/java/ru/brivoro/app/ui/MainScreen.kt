package ru.brivoro.app.ui

import androidx.compose.runtime.Composable
import ru.brivoro.app.GsViewModel

@Composable
fun MainScreen(vm: GsViewModel, crash: String?) {
}
