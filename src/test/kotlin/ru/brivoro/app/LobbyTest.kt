/*
 * Robolectric UI tests of the lobby: signing up and disconnecting, address parse errors, the LAN
 * discovery list and the public server list. All of them are fed by the WORLD that the core reads
 * at start.
 */
package ru.brivoro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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

    @Test
    fun connectByAddressReachesChannelViewAndDisconnectReturns() {
        compose.signUp("lobby.test")
        compose.onNodeWithText("lobby.test").assertExists()
        compose.onNodeWithContentDescription("Отключиться").performClick()
        compose.waitText("ПОДКЛЮЧИТЬСЯ")
    }

    @Test
    fun emptyOrMalformedAddressShowsErrorAndStays() {
        // A malformed address and an empty one both give the parse error quoting the input, and
        // both leave the connect button on screen.
        compose.connectTo("::нет::")
        compose.waitText("Не удалось разобрать адрес сервера «::нет::»")
        compose.connectTo("")
        compose.waitText("Не удалось разобрать адрес сервера «»")
        compose.onNodeWithText("ПОДКЛЮЧИТЬСЯ").assertExists()
    }

    @Test
    fun discoverFillsLanListAndTapConnects() {
        compose.onNodeWithText("искать").performClick()
        compose.waitText("Дача")
        // «2 в сети» comes from the discovered reply's user_count of 2; the tap connects to its
        // address and meets the server's sign-in prompt.
        compose.onNodeWithText("2 в сети").assertExists()
        compose.onNodeWithText("Дача").performClick()
        compose.waitText("Только для своих: войди, чтобы продолжить")
    }

    @Test
    fun publicListShowsPingsAndTapFillsAddress() {
        compose.waitText("Север")
        // Север has ping_ms 40, shown as «40 мс»; Юг has online false and no ping, shown as
        // «офлайн». A tap puts the host into an editable field (hasSetTextAction) instead of
        // connecting.
        compose.onNodeWithText("40 мс").assertExists()
        compose.onNodeWithText("офлайн").assertExists()
        compose.onNodeWithText("Север").performClick()
        compose.onNode(hasSetTextAction() and hasText("north.example")).assertExists()
    }

    @Test
    fun serverRowSwitchesServer() {
        compose.signUp("lobby.test")
        // The server's name in the channel view opens the servers list; choosing Север there
        // switches to north.example.
        compose.onNodeWithText("lobby.test").performClick()
        compose.waitText("СЕРВЕРЫ")
        compose.waitText("Север")
        compose.onNodeWithText("Север").performClick()
        compose.waitText("north.example")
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
