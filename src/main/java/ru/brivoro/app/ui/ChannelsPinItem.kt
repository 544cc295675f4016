/*
 * Renders a lazy-list row where the user joins by typing an eight-digit pin or by picking a QR
 * image. Each edit keeps only digits and caps the text at eight characters. The join button
 * appears only once eight digits are present. Tapping it calls joinByPin, clears the shared
 * pinInput and then calls onClose, in that order.
 */
package ru.brivoro.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import ru.brivoro.app.GsViewModel

// List item with the pin entry field, the QR image picker and the join button.
@Composable
internal fun LazyItemScope.ChannelsPinItem(
  accent: Color,
  pinInput: MutableState<String>,
  pickQrImage: ManagedActivityResultLauncher<String, Uri?>,
  vm: GsViewModel,
  onClose: () -> Unit
) {
  Column(modifier = Modifier.fillMaxWidth()) {
    MsSectionHeader(
      text = "ВОЙТИ ПО ПИНУ",
      accent = accent,
      padH = 10
    )
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = Gs.sSection), verticalAlignment = Alignment.CenterVertically) {
      // pinInput belongs to the caller, so filtering again here keeps pin digit-only even when the
      // state is set from outside this field.
      val pin = pinInput.value.filter { c -> c.isDigit() }
      // Example: pasting "12-34 5678 9" stores "12345678"; the ninth digit is dropped by take(8).
      OutlinedTextField(value = pinInput.value, onValueChange = { s ->
        pinInput.value = s.filter { c -> c.isDigit() }.take(8)
      }, modifier = Modifier.weight(1f), placeholder = Gs.pinPlaceholder, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, shape = Gs.shapeCard, colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Gs.text, unfocusedTextColor = Gs.text, focusedContainerColor = Gs.panel, unfocusedContainerColor = Gs.panel, focusedBorderColor = accent, unfocusedBorderColor = Color.Transparent, cursorColor = accent))
      IconButton(onClick = { pickQrImage.launch("image/*") }, modifier = Modifier.tvFocusFrame(CircleShape), content = Gs.qrIconContent)
      // Exactly eight digits are needed, so "1234567" shows no button at all.
      if (pin.length == 8) {
        // The pin captured at composition is sent before the field is cleared, so the reset cannot
        // change what joinByPin receives.
        TextButton(onClick = {
          vm.joinByPin(pin)
          pinInput.value = ""
          onClose()
        }) { Text("ВОЙТИ", fontWeight = FontWeight.Bold, color = accent) }
      }
    }
  }
}
