/*
 * Runs the squad tab of MainActivity under Robolectric, with the users in WORLD and a user signed
 * up first in each test. gather() opens a leader vote by holding a button. A vote or the lot then
 * picks the leader. Roles defined by the channel owner are chosen after the vote. Tapping a member
 * leaves their account in PendingDm.
 */
package ru.brivoro.app

import android.Manifest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.brivoro.app.core.PendingDm

/** The squad tab: gather-hold, leader vote, roles and waves; the roster strip. */
@RunWith(RobolectricTestRunner::class)
class SquadTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * FreshCore is the outer rule, so its setup runs before the activity launches and its teardown
     * runs after the activity is gone. It is given the WORLD users.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(FreshCore(WORLD)).around(compose)

    /** Holds «ОБЩИЙ СБОР»: the vote opens while it is held, then the finger is lifted. */
    private fun gather() {
        compose.onNodeWithText("Отряд").performClick()
        // Only the pointer goes down here, so the vote is awaited while the button is still held.
        compose.onNodeWithText("ОБЩИЙ СБОР (держать всем)").performTouchInput { down(center) }
        compose.waitText("ВЫБОР ВЕДУЩЕГО")
        compose.onRoot().performTouchInput { up() }
    }

    @Test
    fun gatherHoldOpensVoteAmongChannelUsersAndVoteSettlesLeader() {
        compose.signUp("squad.test")
        gather()
        // There are three candidates: the new user, who has no nick and shows as «Без имени», plus
        // Оля and Миша from WORLD.
        listOf("Без имени", "Оля", "Миша").forEach {
            compose.onNode(hasText(it) and hasText("проголосовать")).assertExists()
        }
        compose.onNode(hasText("Оля") and hasText("проголосовать")).performClick()
        compose.waitText("ВЕДУЩИЙ")
        // The elected row carries the leader mark and, with no role chosen yet, «без роли».
        compose.onNode(hasText("Оля") and hasContentDescription("Ведущий") and hasText("без роли")).assertExists()
        compose.onNodeWithText("Роли канала").assertDoesNotExist()  // the lobby is nobody's to give roles
    }

    @Test
    fun lotPicksLeaderAmongCandidates() {
        compose.signUp("squad.test")
        gather()
        compose.onNodeWithText("Пусть решит жребий").performClick()
        compose.waitText("ВЕДУЩИЙ")
        // Exactly one row carries the leader mark, so the lot settles on a single candidate.
        assertEquals(1, compose.onAllNodes(hasContentDescription("Ведущий") and hasText("без роли")).fetchSemanticsNodes().size)
    }

    // A text field in a dialog never gets idle under Robolectric wider than 320dp (robolectric#8460).
    @Test @Config(qualifiers = "w320dp-h891dp")
    fun pickRoleAndWaveShowOnMemberRow() {
        compose.signUp("squad.test")
        // The user must own the channel before «Роли канала» offers role editing.
        compose.ownChannel("Штаб")
        compose.onNodeWithText("Отряд").performClick()
        compose.onNodeWithText("Роли канала").performClick()
        compose.onNodeWithText("+ РОЛЬ").performClick()
        compose.type("Роль 1", "Связист")
        // The F3 key is matched only inside the dialog, so the click lands on the choice for the
        // role being edited.
        compose.onNode(hasText("F3") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("Сохранить").performClick()
        gather()
        // Voting for oneself makes this user the leader, after which the role picker appears.
        compose.onNode(hasText("Без имени") and hasText("проголосовать")).performClick()
        compose.waitText("ВЫБЕРИ РОЛЬ")
        compose.onNode(hasText("Связист") and hasText("F3")).performClick()
        compose.waitText("Связист · F3")
        // The chosen role and its key show on the user's own row, which is marked «(ты)».
        compose.onNode(hasText("Без имени (ты)") and hasText("Связист · F3")).assertExists()
        compose.onNodeWithText("F3 •").assertExists()
    }

    @Test
    fun rosterStripShowsChannelUsersAndWhoIsOnAir() {
        // The microphone is granted up front, so «Включить эфир» turns voice on instead of asking
        // for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.signUp("squad.test")
        listOf("Без имени", "Оля", "Миша").forEach { compose.onNode(hasText(it)).assertExists() }
        compose.onNodeWithText("Вася").assertDoesNotExist()  // sits in another channel
        // Before voice is on, no row carries the on-air mark.
        assertEquals(0, compose.onAllNodes(hasContentDescription("в эфире")).fetchSemanticsNodes().size)
        compose.onNodeWithText("Включить эфир").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("в эфире")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Без имени") and hasContentDescription("в эфире")).assertExists()
        // Only the user is on air; the WORLD users stay off.
        assertEquals(1, compose.onAllNodes(hasContentDescription("в эфире")).fetchSemanticsNodes().size)
    }

    @Test
    fun channelMemberTapOpensDmWithTheirAccount() {
        compose.signUp("squad.test")
        compose.onNodeWithText("Отряд").performClick()
        // This matcher finds Миша's row while he is online. It is kept as a matcher so the row can
        // be scrolled to and then clicked.
        val miša = hasText("Миша") and hasText("в сети")
        compose.waitUntil(5_000) {
            // The scrollable roster, found by holding some «без роли» row, may not be composed yet
            // or may not list Миша yet. Until then the scroll throws and is retried.
            runCatching { compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("без роли"))).performScrollToNode(miša) }.isSuccess
        }
        compose.onNode(miša).performClick()
        // The tap stores Миша's account from WORLD, 103, not his user id 3.
        assertEquals(103L, PendingDm.value)
        // The gather button is gone, so the app has left the squad view.
        assertTrue(compose.onAllNodes(hasText("ОБЩИЙ СБОР (держать всем)")).fetchSemanticsNodes().isEmpty())
    }

    /**
     * Only Вася has a channel, «Дальний», which keeps him out of this user's roster and vote.
     */
    companion object {
        const val WORLD = """{"users": [
            {"id": 2, "account": 102, "nick": "Оля"},
            {"id": 3, "account": 103, "nick": "Миша"},
            {"id": 4, "account": 104, "nick": "Вася", "channel": "Дальний"}]}"""
    }
}
