/*
 * Renders SecretaryChatMessages with an empty message list and drives the secretary panels against
 * the portal stub: the life panel, the life dialog's pages, the story vote and the drop card. open
 * signs the account in and waits for the age-and-level label. openStory goes from that label into
 * the life dialog's current-story page, so it must follow open. Animator durations are scaled to
 * zero before each test and restored after. The vote-retry test replaces the vote route with a
 * failing one and reinstalls the secretary routes in a finally block.
 */
package de.brasatra.hdsky.chat

import android.animation.ValueAnimator
import androidx.activity.ComponentActivity
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.brasatra.hdsky.stubs.PortalFail
import de.brasatra.hdsky.stubs.SecretaryPortalRoutes
import de.brasatra.hdsky.ui.screens.SecretaryChatMessages
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The secretary panels around the chat list against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class SecretaryJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val stub get() = ChatLotteryPortal.stub
    /**
     * Counts calls to the wallet-refresh callback passed to the secretary panel. The vote test
     * expects at least one.
     */
    private var walletRefreshes = 0

    // The life dialog's portrait breathes while animations are on; a test device has them off.
    @Before
    fun animationsOff() = ValueAnimator.setDurationScale(0f)

    @After
    fun animationsOn() = ValueAnimator.setDurationScale(1f)

    private fun await(condition: () -> Boolean) = compose.awaitScreen(condition)

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun open(uid: Long) {
        ChatLotteryPortal.signIn(uid)
        compose.setContent { SecretaryChatMessages(emptyList(), uid, {}, { walletRefreshes++ }, Modifier) }
        // Every test starts only once the collapsed label with age and level has composed.
        await { shown("岁 Lv.") }
    }

    private fun openStory() {
        compose.onNodeWithText("岁 Lv.", substring = true).performClick()
        await { shown("小秘 · 人生档案") }
        compose.onNodeWithText("当前故事").performClick()
        await { shown("继续深造") }
    }

    @Test
    fun lifePanelShowsAgeLevelStageAndCollapses() {
        open(7401)
        assertTrue(shown("24 岁 Lv.3 · 青年"))
        assertTrue(shown("带着过往，走向下一段人生"))
        // "▾" collapses the panel to its title, and clicking the title expands it again.
        compose.onNodeWithText("▾").performClick()
        await { shown("小秘书") }
        compose.onNodeWithText("小秘书").performClick()
        await { shown("岁 Lv.3") }
    }

    @Test
    fun lifeDialogPagesAndCachedArchive() {
        open(7411)
        compose.onNodeWithText("岁 Lv.", substring = true).performClick()
        await { shown("VPS 统一整理") && shown("童年") }
        compose.onNodeWithText("人物属性").performClick()
        await { shown("健康") }
        compose.onNodeWithText("人生足迹").performClick()
        await { shown("暂无公开记录") }
        val cached = compose.activity.getSharedPreferences("secretary", 0).all.keys
        // Viewing the pages leaves the life archive cached in the "secretary" preferences under a
        // key ending in ".archive.life-1".
        assertTrue(cached.any { it.endsWith(".archive.life-1") })
    }

    @Test
    fun votesAndShowsTheCreditedAmount() {
        open(7421)
        openStory()
        compose.onNodeWithText("○ 继续深造").performClick()
        await { shown("实际到账 5 银元") }
        assertTrue(shown("✓ 继续深造 · 我的选择"))
        // The 5 silver credited for the vote leaves the account at 10,005.
        assertEquals(10_005L, stub.accountForUid(7421).balance)
        assertTrue(walletRefreshes > 0)
    }

    @Test
    fun dropCardClaimsAButtonAndListsResults() {
        open(7431)
        await { shown("守财奴雨") }
        compose.onNodeWithText("守财奴雨").performClick()
        await { shown("我的结果") }
        // The first of the six buttons not already marked as claimed is picked, so the test still
        // works if some were claimed before.
        val free = (1..6).first { !shown("✓ 红包 $it") }
        compose.onNodeWithText("红包 $free").performClick()
        // Each button pays ten times its number. For example, button 3 is expected to show +30
        // silver.
        await { shown("红包 $free · +${10 * free} 银元") }
    }

    @Test
    fun confirmResendsAPendingVoteWithTheSameRequestKey() {
        val keys = mutableListOf<String>()
        stub.route("POST", "/api/portal/secretary/life/vote") { call ->
            keys += call.body.getString("requestKey")
            throw PortalFail(502, "网关超时")
        }
        try {
            open(7441)
            openStory()
            compose.onNodeWithText("○ 继续深造").performClick()
            // The wait requires both the pending notice and exactly one failed request before the
            // routes are restored.
            await { shown("结果待确认") && keys.size == 1 }
        } finally {
            SecretaryPortalRoutes.install(stub)
        }
        // The first confirm button resends the pending vote to the restored route.
        compose.onAllNodesWithText("确认 +1g")[0].performScrollTo().performClick()
        await { shown("实际到账 5 银元") }
        val handled = stub.state("secretary.keys") { java.util.concurrent.ConcurrentHashMap<String, JSONObject>() }
        // single() asserts only one failing request went out. The stub then holds the successful
        // resend under that same key.
        assertTrue(handled.containsKey("${stub.accountForUid(7441).id}:${keys.single()}"))
    }
}
