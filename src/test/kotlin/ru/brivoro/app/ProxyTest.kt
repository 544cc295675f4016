/*
 * Robolectric tests of a channel's proxy sheet and the VPN tunnel behind it. They cover an owner
 * setting a proxy that the core then reports, and a member seeing a shared proxy, picking apps and
 * consenting. They also run the tunnel up and down through ProxyBridgeService and the core, and
 * check the failures for a vanished app, a bad host and an unshared proxy. Each test signs up,
 * enters a channel (its own or one from WORLD) and opens the sheet from the channel menu. Service
 * starts are caught by Robolectric and run by hand in runService.
 */
package ru.brivoro.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import ru.brivoro.app.core.CoreBridge
import ru.brivoro.app.vpn.ProxyBridge
import ru.brivoro.app.vpn.ProxyBridgeService
import ru.brivoro.app.vpn.ProxyConsent

/** «Штаб»: a proxy its owner gave every member; «Склад»: one kept to the owner's own devices. */
private const val WORLD = """{"channels":[
 {"name":"Штаб","proxy":{"host":"px.example","port":1080,"user":"olya","pass":"pw","share":2,"apps":["com.example.maps"]}},
 {"name":"Склад","proxy":{"host":"px2.example","port":1080,"share":1}}]}"""

@RunWith(RobolectricTestRunner::class)
class ProxyTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore(WORLD)).around(compose)
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Kept between runService calls, so that a start command and a later stop command reach the
     * same instance.
     */
    private var service: ServiceController<ProxyBridgeService>? = null

    /** ProxyBridge lives as long as the process; a test starts as a fresh one would. */
    @Before fun bridgeOff() = ProxyBridge.off()

    /**
     * The same GsViewModel that the activity holds, since the provider is keyed to the activity.
     */
    private fun vm() = ViewModelProvider(compose.activity)[GsViewModel::class.java]

    /** A channel of one's own (as «СОЗДАТЬ» makes it), or a tap on its row in the channels panel. */
    private fun enter(channel: String, create: Boolean) {
        if (create) return compose.ownChannel(channel)
        compose.onNodeWithText("Каналы").performClick()
        compose.waitText(channel)
        compose.onNodeWithText(channel).performClick()
        // The «КАНАЛЫ» heading disappearing means the panel has closed and the channel is entered.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("КАНАЛЫ").fetchSemanticsNodes().isEmpty() }
    }

    /** The channel menu's «Прокси канала». */
    private fun openSheet(channel: String) {
        compose.onNodeWithText("Каналы").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Меню «$channel»").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Меню «$channel»").performClick()
        compose.onNodeWithText("Прокси канала").performClick()
    }

    /** The server asks twice (3 s + 4 s) before the sheet gives up waiting. */
    private fun waitAsking() {
        compose.waitText("Спрашиваю настройки прокси у сервера…")
        // 7100 ms of the compose clock runs past both waits, 3000 + 4000 = 7000 ms, so the sheet
        // settles on whatever it has received.
        compose.mainClock.advanceTimeBy(7_100)
    }

    /** The text field under its label (the label is a Text of its own). */
    private fun field(label: String, text: String) {
        val l = compose.onNodeWithText(label).performScrollTo().fetchSemanticsNode()
        val row = l.parent!!.children
        // The field is taken to be the label's next sibling in their common parent: label at index
        // i, field at i + 1.
        val id = row[row.indexOfFirst { it.id == l.id } + 1].id
        // Clearing before typing replaces any text the sheet had filled in.
        compose.onNode(SemanticsMatcher("field under «$label»") { it.id == id }).apply { performTextClearance() }.performTextInput(text)
    }

    /**
     * Null when the core snapshot has no channel_proxy object.
     */
    private fun coreProxy(): JSONObject? = JSONObject(CoreBridge.get().snapshotJson()).optJSONObject("channel_proxy")

    private fun installApp(pkg: String, label: String) {
        val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        // The package requests INTERNET, granted, and gets a launcher activity, so it is found
        // both as an installed package and as a launchable app with its label.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = ai
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai } },
        )
    }

    /** The system runs the command the app sent to ProxyBridgeService, in one service instance. */
    private fun runService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(ProxyBridgeService::class.java.name, intent.component?.className)
        // The first command builds and creates the service; later ones reuse the controller with
        // the new intent. Each command gets start id 1.
        service = (service?.withIntent(intent) ?: Robolectric.buildService(ProxyBridgeService::class.java, intent).create())
            .also { it.startCommand(0, 1) }
    }

    private fun pickMaps() {
        compose.onNodeWithText("Приложения").performScrollTo().performClick()
        compose.waitText("Карты")
        compose.onNodeWithText("Карты").performClick()
        compose.onNodeWithContentDescription("Готово").performClick()
        // The picker closes with one app counted.
        compose.waitText("выбрано: 1")
    }

    private fun toggleTunnel() = compose.onNodeWithText("Пускать мой трафик через него").performScrollTo().performClick()

    @Test
    fun ownerSetsProxyAndItComesBackFromCore() {
        compose.signUp("px.test")
        enter("Мой", create = true)
        openSheet("Мой")
        waitAsking()
        compose.waitText("ПРОКСИ ДЛЯ КАНАЛА")
        field("Адрес сервера", "proxy.example")
        field("Порт", "10800")
        field("Логин", "boss")
        field("Пароль", "secret")
        // Sharing with every member brings up a warning that the password goes to members'
        // devices.
        compose.onNodeWithText("Всем участникам канала").performScrollTo().performClick()
        compose.waitText("Пароль от прокси уйдёт на устройства участников", substring = true)
        field("Приложения", "com.example.maps, org.browser")
        compose.onNodeWithText("СОХРАНИТЬ").performScrollTo().performClick()
        compose.waitText("proxy.example:10800")
        compose.onNodeWithText("вход по логину «boss»").assertExists()
        val p = coreProxy()!!
        // The core keeps what was typed, with the port as a number and share 2 for every member;
        // the comma-separated apps text becomes a JSON array of two packages.
        assertEquals(listOf("proxy.example", 10800, "boss", "secret", 2), listOf(p["host"], p["port"], p["user"], p["pass"], p["share"]))
        assertEquals("""["com.example.maps","org.browser"]""", p.getJSONArray("apps").toString())
    }

    @Test
    fun memberSeesProxyPicksAppsAndConsents() {
        installApp("com.example.maps", "Карты")
        compose.signUp("px.test")
        enter("Штаб", create = false)
        openSheet("Штаб")
        compose.waitText("Владелец канала «Штаб» даёт свой прокси-сервер.")
        compose.onNodeWithText("px.example:1080").assertExists()
        // A member sees the proxy but not the owner's edit button.
        compose.onNodeWithText("ИЗМЕНИТЬ ПРОКСИ КАНАЛА").assertDoesNotExist()
        pickMaps()
        // Android's own «разрешить VPN?» is asked first: a refusal starts nothing.
        toggleTunnel()
        val activity = shadowOf(compose.activity)
        // Refusing the system VPN consent leaves no service started.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        assertNull(shadowOf(app).peekNextStartedService())
        toggleTunnel()
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        compose.waitText("Поднимаю туннель…")
        val start = shadowOf(app).nextStartedService
        // The start command carries the picked app and the channel's host, and the consent is now
        // recorded for this channel's proxy.
        assertEquals(arrayListOf("com.example.maps"), start.getStringArrayListExtra("apps"))
        assertEquals("px.example", start.getStringExtra("host"))
        assertTrue(ProxyConsent.has(app, vm().snapshot.value.channelProxy!!))
    }

    @Test
    fun tunnelRunsThroughServiceAndCoreThenStops() {
        // With prepare returning null, Android's VPN consent counts as already given, so the
        // toggle goes straight to the service.
        ShadowVpnService.setPrepareResult(null)
        compose.signUp("px.test")
        enter("Штаб", create = false)
        openSheet("Штаб")
        compose.waitText("весь трафик телефона")
        toggleTunnel()
        // The first command brings the tunnel up: the sheet shows one start and the login user,
        // and the core reports the bridge running.
        runService()
        compose.waitText("Туннель поднят · px.example:1080")
        compose.waitText("запусков 1", substring = true)
        compose.onNodeWithText("→ px.example:1080 (olya)", substring = true).assertExists()
        assertTrue(CoreBridge.get().proxyBridgeRunning())
        toggleTunnel()
        // The second toggle sends a stop command to the same instance.
        runService()
        compose.waitText("Туннель выключен")
        assertFalse(CoreBridge.get().proxyBridgeRunning())
    }

    @Test
    fun appsGoneFromPhoneFailTheTunnelWithReason() {
        ShadowVpnService.setPrepareResult(null)
        installApp("com.example.maps", "Карты")
        compose.signUp("px.test")
        enter("Штаб", create = false)
        openSheet("Штаб")
        compose.waitText("px.example:1080")
        pickMaps()
        // The app picked above is removed before the tunnel starts, so the service finds none of
        // the chosen apps and the core bridge stays off.
        shadowOf(app.packageManager).removePackage("com.example.maps")
        toggleTunnel()
        runService()
        compose.waitText("Выбранных приложений нет на телефоне — выбери заново")
        assertFalse(CoreBridge.get().proxyBridgeRunning())
    }

    @Test
    fun emptyOrMalformedHostIsNotSaved() {
        compose.signUp("px.test")
        enter("Мой", create = true)
        openSheet("Мой")
        waitAsking()
        compose.waitText("ПРОКСИ ДЛЯ КАНАЛА")
        // With an empty host the save button is disabled. A host with a scheme can be pressed but
        // is not saved, and the core keeps no proxy.
        compose.onNodeWithText("СОХРАНИТЬ").performScrollTo().assertIsNotEnabled()
        field("Адрес сервера", "http://proxy.example")
        compose.onNodeWithText("СОХРАНИТЬ").performScrollTo().performClick()
        compose.waitText("У канала «Мой» прокси ещё не задан.")
        assertNull(coreProxy())
    }

    @Test
    fun memberGetsNoProxyKeptToOwnersDevices() {
        compose.signUp("px.test")
        enter("Склад", create = false)
        openSheet("Склад")
        waitAsking()
        // «Склад» keeps its proxy to the owner's devices (share 1), so after both asks the member
        // gets nothing and may ask again.
        compose.waitText("Владелец канала «Склад» прокси не давал.")
        compose.onNodeWithText("СПРОСИТЬ ЕЩЁ РАЗ").assertExists()
        compose.onNodeWithText("ПРОКСИ ДЛЯ КАНАЛА").assertDoesNotExist()
    }
}
