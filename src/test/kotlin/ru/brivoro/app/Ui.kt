package ru.brivoro.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput

/** Steps of the tests through the app's screens, as a user takes them. */
typealias AppRule = AndroidComposeTestRule<*, MainActivity>

fun AppRule.waitText(text: String, substring: Boolean = false) =
    waitUntil(5_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.type(label: String, text: String) {
    val field = onNode(hasSetTextAction() and hasText(label))
    field.performTextClearance()
    field.performTextInput(text)
}

/** Lobby: the address typed, «ПОДКЛЮЧИТЬСЯ» pressed. */
fun AppRule.connectTo(addr: String) {
    val field = onNode(hasSetTextAction())
    field.performTextClearance()
    field.performTextInput(addr)
    onNodeWithText("ПОДКЛЮЧИТЬСЯ").performClick()
}

fun AppRule.waitChannelView() =
    waitUntil(5_000) { onAllNodes(hasContentDescription("Отключиться")).fetchSemanticsNodes().isNotEmpty() }

/** Connects and passes the sign-in gate with a new account. */
fun AppRule.signUp(addr: String, email: String = "boec@mail.test", password: String = "password1") {
    connectTo(addr)
    waitText("Только для своих: войди, чтобы продолжить")
    type("Почта или логин", email)
    type("Пароль", password)
    onNodeWithText("СОЗДАТЬ АККАУНТ").performClick()
    waitChannelView()
}

/**
 * Puts this user into a channel of their own, [name], as the channels panel does with «Создать»
 * (GsViewModel.createChannel); the roles of a channel are its owner's to set.
 */
fun AppRule.ownChannel(name: String) {
    androidx.lifecycle.ViewModelProvider(activity)[GsViewModel::class.java].createChannel(name, null, 0)
    waitText(name)
}
