/*
 * Exercises red packets against the chat portal stub. One test puts an active packet into the stub
 * and claims it through RedPacketChatOverlay. The other calls PortalApi.createChatRedPacket
 * directly with a create route that fails once, showing that a failed /red command is resent with
 * its first body and request key. The route swap is undone in a finally block so later tests get
 * the stub's normal chat routes.
 */
package de.brasatra.hdsky.chat

import androidx.activity.ComponentActivity
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.createChatRedPacket
import de.brasatra.hdsky.stubs.ChatPortalRoutes
import de.brasatra.hdsky.stubs.PortalFail
import de.brasatra.hdsky.stubs.StubRedPacket
import de.brasatra.hdsky.stubs.redPackets
import de.brasatra.hdsky.ui.screens.RedPacketChatOverlay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The red-packet strip, claim dialog and `/red` creation kept across a failed try. */
@RunWith(RobolectricTestRunner::class)
class RedPacketJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val stub get() = ChatLotteryPortal.stub

    private fun await(condition: () -> Boolean) = compose.awaitScreen(condition)

    @Test
    fun claimsAnActivePacketFromTheStripOverTheChat() {
        val giver = stub.accountForUid(7202)
        // The id follows the current list size. The packet holds 100 silver in 2 shares and
        // expires an hour from now.
        stub.redPackets() += StubRedPacket(stub.redPackets().size + 1L, giver, "恭喜发财", 100, 2, System.currentTimeMillis() + 3_600_000)
        ChatLotteryPortal.signIn(7201)
        var walletRefreshed = false
        // The wallet-refresh callback only sets a flag, which is checked after the claim.
        compose.setContent { RedPacketChatOverlay(7201, { walletRefreshed = true }, Modifier) {} }
        await { compose.onAllNodesWithText("🧧 恭喜发财").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("🧧 恭喜发财").performClick()
        // The wait requires the claim button to be enabled, not just present, before it is
        // clicked.
        await { compose.onAllNodes(hasText("领取红包") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("领取红包").performClick()
        await { compose.onAllNodesWithText("领取成功 +50 银元").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(walletRefreshed)
        // A share of 50 from the 100-silver, two-share packet leaves the account at 10,050.
        assertEquals(10_050L, stub.accountForUid(7201).balance)
    }

    @Test
    fun redCommandResendsThePendingRequestUnchanged() {
        val context = ChatLotteryPortal.signIn(7211)
        val bodies = mutableListOf<JSONObject>()
        stub.route("POST", "/api/portal/red-packets/create") { call ->
            bodies += call.body
            // Only the first create call fails with a 502. Later calls succeed.
            if (bodies.size == 1) throw PortalFail(502, "网关超时")
            call.ok { put("code", "ok").put("message", "红包已发出") }
        }
        try {
            val api = PortalApi(context)
            assertTrue(runCatching { runBlocking { api.createChatRedPacket("/red 30 3 早安", "key-first") } }.isFailure)
            // The second call passes a new key, but while the first request is still unconfirmed
            // it is resent unchanged, key included.
            runBlocking { api.createChatRedPacket("/red 30 3 早安", "key-second") }
            assertEquals(2, bodies.size)
            assertEquals(bodies[0].toString(), bodies[1].toString())
            assertEquals("key-first", bodies[1].getString("requestKey"))
            // With nothing pending any more, the next command goes out with its own key.
            runBlocking { api.createChatRedPacket("/red 10 1", "key-third") }
            assertEquals("key-third", bodies[2].getString("requestKey"))
        } finally {
            // The normal chat routes are reinstalled even if an assertion above fails.
            ChatPortalRoutes.install(stub)
        }
    }
}
