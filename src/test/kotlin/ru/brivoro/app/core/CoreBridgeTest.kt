/*
 * Tests drive the core through CoreBridge commands, then read its state back by parsing the JSON
 * snapshot it returns. Connect is sent as a command, and the tests poll the snapshot until it
 * leaves Connecting or five seconds pass. Other cases check the revision counter, the stateTick
 * flow, address normalising, avatar bytes round-tripping and GsViewModel publishing the snapshot.
 */
package ru.brivoro.app.core

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brivoro.app.FreshCore
import ru.brivoro.app.GsViewModel
import uniffi.gsmobile.normalizeAddr

@RunWith(RobolectricTestRunner::class)
class CoreBridgeTest {
    @get:Rule val core = FreshCore()

    private fun snap() = Snapshot.parse(CoreBridge.get().snapshotJson())

    /** Sends Connect and waits while the stand-in's handshake runs. */
    private fun connect(addr: String): Snapshot {
        CoreBridge.cmd("Connect") {
            // admin_pass is sent as JSONObject.NULL, so the key is present with a JSON null rather
            // than left out.
            put("addr", addr); put("nickname", "Боец"); put("admin_pass", org.json.JSONObject.NULL)
        }
        val t0 = System.currentTimeMillis()
        // Polls every 20 ms; after 5 s the loop stops and the caller's assertions see whatever
        // state is left, for example still Connecting.
        while (snap().conn == ConnState.Connecting && System.currentTimeMillis() - t0 < 5_000) Thread.sleep(20)
        return snap()
    }

    @Test
    fun connectGivesConnectedSnapshotAndFiresListener() = runBlocking {
        val before = CoreBridge.get().rev()
        // Clearing the replay cache means a value received by first() below comes from this
        // connect, not from an earlier tick.
        CoreBridge.stateTick.resetReplayCache()
        val s = connect("alpha.test:7001")
        withTimeout(5_000) { CoreBridge.stateTick.first() }
        assertTrue(CoreBridge.get().rev() > before)
        assertEquals(ConnState.Connected, s.conn)
        assertEquals("alpha.test:7001", s.server)
        assertEquals("Боец", s.users.single { it.userId == s.myUser }.nickname)
    }

    @Test
    fun malformedAddressGivesErrorState() {
        assertTrue(connect("::нет::").conn is ConnState.Error)
    }

    @Test
    fun normalizeAddrAddsPortAndLeavesUnreadableText() {
        // The text is trimmed and lower-cased and gets port 7001 appended, so "  Alpha.Test "
        // becomes "alpha.test:7001"; text that cannot be parsed comes back only trimmed.
        assertEquals("alpha.test:7001", normalizeAddr("  Alpha.Test "))
        assertEquals("::нет::", normalizeAddr(" ::нет:: "))
    }

    @Test
    fun avatarComesBackByteForByte() {
        // The address has no port here, and myUser must be set after connecting or the !! throws.
        val me = connect("alpha.test").myUser!!
        val jpeg = byteArrayOf(-1, -40, -1, 1, 2, 3, 0, 127)
        CoreBridge.get().setAvatar(jpeg)
        // The user id is converted to ULong for the core's avatar lookup.
        assertArrayEquals(jpeg, CoreBridge.get().avatarBytes(me.toULong()))
    }

    @Test
    fun viewModelPublishesTheSnapshotAfterACommand() {
        val vm = GsViewModel()
        vm.connect("beta.test", "Боец")
        val t0 = System.currentTimeMillis()
        while (vm.snapshot.value.conn != ConnState.Connected && System.currentTimeMillis() - t0 < 5_000) Thread.sleep(20)
        assertEquals("beta.test:7001", vm.snapshot.value.server)
    }
}
