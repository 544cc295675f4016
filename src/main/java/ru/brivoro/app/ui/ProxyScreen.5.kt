package ru.brivoro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.ProxyUi

private fun hostText(state: MutableState<String>): String = state.value

private fun portText(state: MutableState<String>): String = state.value

private fun userText(state: MutableState<String>): String = state.value

private fun passwordText(state: MutableState<String>): String = state.value

private fun modeValue(state: MutableState<Int>): Int = state.value

private fun setModeValue(state: MutableState<Int>, i: Int) {
    state.value = i
}

private fun exceptionsText(state: MutableState<String>): String = state.value

/**
 * Reads every field's current state once, at save time, and always saves the proxy with use set to
 * true.
 */
private fun saveProxyChannel(
    model: GsViewModel,
    channelId: Long,
    ui: ProxyUi?,
    onDone: () -> Unit,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    userState: MutableState<String>,
    passwordState: MutableState<String>,
    modeState: MutableState<Int>,
    exceptionsState: MutableState<String>,
) {
    val host = hostText(hostState)
    // A port that is not a number falls back to 1080.
    val port = portText(portState).toIntOrNull() ?: 1080
    val username = userText(userState)
    // An empty password field is passed as null rather than "".
    val password = passwordText(passwordState).takeIf { it.isNotEmpty() }
    // Without a ProxyUi, kind falls back to 0.
    val kind = ui?.kind ?: 0
    // Exceptions may be separated by commas or newlines. Each entry is trimmed and blanks are
    // dropped, so "a.com, b.com\n\n" becomes ["a.com", "b.com"].
    model.setChannelProxy(
        id = channelId,
        use = true,
        kind = kind,
        host = host,
        port = port,
        username = username,
        password = password,
        mode = modeValue(modeState),
        exceptions = exceptionsText(exceptionsState)
            .split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() },
    )
    // Runs only after setChannelProxy returns. It does not run if that call throws.
    onDone()
}

@Composable
private fun ProxyField(
    label: String,
    value: String,
    hint: String,
    secret: Boolean = false,
    onChange: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Gs.panel, Gs.shapeCard)
            .padding(horizontal = Gs.sGroup, vertical = Gs.sStep),
        verticalArrangement = Arrangement.spacedBy(Gs.sHair),
    ) {
        Text(label, color = Gs.textDim, fontSize = Gs.textMicro)
        // When secret is true, only the display is masked. The value and onChange still carry the
        // plain text.
        TextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(hint, color = Gs.textDim, fontSize = Gs.textSmall) },
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedTextColor = Gs.text,
                unfocusedTextColor = Gs.text,
            ),
        )
    }
}
