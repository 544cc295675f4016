package ru.brivoro.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.RoleUi

/** Кнопка подтверждения редактора ролей: сохраняет роли с непустым именем и закрывает диалог. */
@Composable
internal fun RolesEditorConfirmButton(
    vm: GsViewModel,
    channelId: Long,
    list: List<RoleUi>,
    onClose: () -> Unit,
) {
    TextButton(onClick = {
        // Roles whose name is empty or whitespace-only are dropped before saving.
        // onClose runs after setChannelRoles returns.
        vm.setChannelRoles(channelId, list.filter { !(it.name.isBlank()) })
        onClose()
    }) { Text("Сохранить") }
}
