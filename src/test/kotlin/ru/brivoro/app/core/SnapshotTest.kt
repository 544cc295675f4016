/*
 * Tests Snapshot.parse on one JSON object holding a channel, a user, a message with a file and a
 * discovered LAN server. They check that snake_case keys land in the Kotlin fields, and that a
 * JSON array instead of an object raises JSONException.
 */
package ru.brivoro.app.core

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnapshotTest {
    @Test
    fun parsesChannelUserFileMessageAndLanServer() {
        val s = Snapshot.parse("""{"conn":"Connected","my_user":5,
            "channels":[{"id":2,"name":"Штаб","user_count":1,"has_password":true}],
            "users":[{"user_id":5,"nickname":"Боец","channel_id":2}],
            "messages":[{"nick":"Боец","body":"карта","ts":100,
                "file":{"file_id":9,"name":"map.png","kind":"Image","size":42,"thumb":true}}],
            "discovered":[{"addr":"10.0.0.7:7001","reply":{"server_name":"LAN","control_port":7002,"user_count":3}}]}""")
        assertEquals(listOf("Штаб"), s.channels.map { it.name })
        assertTrue(s.channels[0].hasPassword)
        assertEquals(5L, s.users.single().userId)
        assertEquals("Боец", s.users.single().nickname)
        val f = s.messages.single().file!!
        assertEquals("map.png" to true, f.name to f.hasThumb)
        val lan = s.lanServers.single()
        // The host is the address without its port, while port is the reply's control_port 7002,
        // not the 7001 in the address.
        assertEquals(listOf("LAN", "10.0.0.7", "7002", "3"), listOf(lan.name, lan.host, "${lan.port}", "${lan.users}"))
    }

    @Test(expected = JSONException::class)
    fun textThatIsNotAnObjectThrows() {
        Snapshot.parse("[1, 2]")
    }
}
