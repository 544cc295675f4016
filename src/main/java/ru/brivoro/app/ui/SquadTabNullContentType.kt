package ru.brivoro.app.ui

import ru.brivoro.app.core.UserUi

// Default per-row contentType for the squad list: always null.
internal object SquadTabNullContentType : (UserUi) -> Long? {
    /**
     * The argument is ignored, so every user maps to the same null value.
     */
    override fun invoke(p1: UserUi): Long? = null
}
