package ru.brivoro.app.ui

import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.brivoro.app.GsViewModel
import ru.brivoro.app.core.RoleUi

/** Кнопка подтверждения редактора ролей: сохраняет роли с непустым именем и закрывает диалог. */
internal class RolesEditorConfirmButton(
    private val vm: GsViewModel,
    private val rolesCh: Long,
    private val list: List<RoleUi>,
    private val onClose: () -> Unit,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // When the low two bits equal 2, no argument changed. If the composer can skip, the group
        // is skipped whole and the previous button stays.
        if ((changed and 0x3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1057086131,
                changed,
                -1,
                "ru.brivoro.app.ui.RolesEditorDialog.<anonymous> (MainScreen.kt:4217)",
            )
        }
        // Every path from here reaches endReplaceGroup, because nothing between start and end
        // returns early.
        composer.startReplaceGroup(-1747778568)
        // Non-short-circuit or makes every changed call run. Each one records its value, and
        // skipping one would shift the later comparisons.
        val save =
            composer.changedInstance(vm) or
                composer.changed(rolesCh) or
                composer.changedInstance(list) or
                composer.changed(onClose)
        var actionOrCreateEditorWrap13 = composer.rememberedValue()
        // The click action is rebuilt only when a captured value changed or nothing is remembered
        // yet. Otherwise the same instance goes to TextButton.
        if (save || actionOrCreateEditorWrap13 === Composer.Companion.Empty) {
            val actionEditorWrap13Value =
                object : Function0<Unit> {
                    override fun invoke() {
                        // Roles whose name is empty or whitespace-only are dropped before saving.
                        // onClose runs after setChannelRoles returns.
                        vm.setChannelRoles(rolesCh, list.filter { !(it.name.isBlank()) })
                        onClose()
                    }
                }
            composer.updateRememberedValue(actionEditorWrap13Value)
            actionOrCreateEditorWrap13 = actionEditorWrap13Value
        }
        composer.endReplaceGroup()
        ButtonKt.TextButton(
            actionOrCreateEditorWrap13 as Function0<Unit>,
            null,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            ComposableSingletonsMainScreen.lambda_27_app_release,
            composer,
            805306368,
            510,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
