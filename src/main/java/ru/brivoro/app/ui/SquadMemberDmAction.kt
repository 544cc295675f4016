package ru.brivoro.app.ui

import ru.brivoro.app.core.MemberUi

/** Колбэк личного сообщения участнику группы. */
internal class SquadMemberDmAction(
    private val onDm: (Long) -> Unit,
    private val member: MemberUi,
) : Function0<Unit> {
    override fun invoke() {
        // member.acc is read on each invoke, not when the action is built.
        onDm(member.acc)
    }
}
