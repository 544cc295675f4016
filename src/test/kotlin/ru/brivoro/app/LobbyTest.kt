package ru.brivoro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LobbyTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore(WORLD)).around(compose)

    private fun waitText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun connectTo(addr: String) {
        val field = compose.onNode(hasSetTextAction())
        field.performTextClearance()
        field.performTextInput(addr)
        compose.onNodeWithText("ПОДКЛЮЧИТЬСЯ").performClick()
    }

    private fun waitChannelView() = compose.waitUntil(5_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Отключиться")).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun connectByAddressReachesChannelViewAndDisconnectReturns() {
        connectTo("lobby.test")
        waitChannelView()
        compose.onNodeWithText("lobby.test").assertExists()
        compose.onNodeWithContentDescription("Отключиться").performClick()
        waitText("ПОДКЛЮЧИТЬСЯ")
    }

    @Test
    fun emptyOrMalformedAddressShowsErrorAndStays() {
        connectTo("::нет::")
        waitText("Не удалось разобрать адрес сервера «::нет::»")
        connectTo("")
        waitText("Не удалось разобрать адрес сервера «»")
        compose.onNodeWithText("ПОДКЛЮЧИТЬСЯ").assertExists()
    }

    @Test
    fun discoverFillsLanListAndTapConnects() {
        compose.onNodeWithText("искать").performClick()
        waitText("Дача")
        compose.onNodeWithText("2 в сети").assertExists()
        compose.onNodeWithText("Дача").performClick()
        waitChannelView()
        compose.onNodeWithText("192.168.77.5:7002").assertExists()
    }

    @Test
    fun publicListShowsPingsAndTapFillsAddress() {
        waitText("Север")
        compose.onNodeWithText("40 мс").assertExists()
        compose.onNodeWithText("офлайн").assertExists()
        compose.onNodeWithText("Север").performClick()
        compose.onNode(hasSetTextAction() and hasText("north.example")).assertExists()
    }

    @Test
    fun serverRowSwitchesServer() {
        connectTo("lobby.test")
        waitChannelView()
        compose.onNodeWithText("lobby.test").performClick()
        waitText("СЕРВЕРЫ")
        waitText("Север")
        compose.onNodeWithText("Север").performClick()
        waitText("north.example")
    }

    companion object {
        const val WORLD = """{
            "public_servers": [
                {"name": "Север", "host": "north.example", "port": 7001, "region": "", "ping_ms": 40, "online": true},
                {"name": "Юг", "host": "south.example", "port": 7001, "region": "", "online": false}],
            "discovered": [{"addr": "192.168.77.5:7002", "reply": {"server_name": "Дача", "control_port": 7002, "user_count": 2}}]
        }"""
    }
}
