/*
 * Drives the lottery feature end to end under Robolectric against the portal stub held by
 * ChatLotteryPortal. Each test signs an account in with attach, creates lotteries directly in the
 * stub, then renders LotteryChatHost or LotteryDialogs and clicks through them, polling the screen
 * with await. LotteryStore is a process-wide object, so attach must run before any lottery UI is
 * shown, and it waits until the store's owner matches the signed-in account. Publishing is tested
 * without a real page: JSON messages go straight into LotteryWebMessageCallback, and a fake port
 * records the replies. The retry test swaps in a failing route and reinstalls the stub's lottery
 * routes in a finally block, so a failed assertion cannot leave the failing route in place.
 */
package de.brasatra.hdsky.chat

import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.model.lotteryOwner
import de.brasatra.hdsky.stubs.LotteryPortalRoutes
import de.brasatra.hdsky.stubs.PortalFail
import de.brasatra.hdsky.stubs.StubLottery
import de.brasatra.hdsky.stubs.createLottery
import de.brasatra.hdsky.stubs.lotteries
import de.brasatra.hdsky.ui.LotteryStore
import de.brasatra.hdsky.ui.screens.LotteryChatHost
import de.brasatra.hdsky.ui.screens.LotteryDialogs
import de.brasatra.hdsky.ui.screens.LotteryFormPreview
import de.brasatra.hdsky.ui.screens.LotteryWebMessageCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lottery panel, centre, publishing through the page's message port, detail actions and prize codes. */
@RunWith(RobolectricTestRunner::class)
class LotteryJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Read through on every use instead of being stored, so each test sees whatever stub
     * ChatLotteryPortal currently holds.
     */
    private val stub get() = ChatLotteryPortal.stub

    private fun await(condition: () -> Boolean) = compose.awaitScreen(condition)

    /**
     * The match is by substring and returns an empty list instead of throwing when nothing is
     * found, so it can be polled. Because of substring matching, "我的抽奖 1" would also match records
     * 10 to 12, which is why the paging test probes with records 2 and 12.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Signs [uid] in and attaches the lottery store to an app state holding that account, as PortalViewModel does. */
    private fun attach(uid: Long): Context {
        val context = ChatLotteryPortal.signIn(uid)
        // The account comes from a real PortalApi session call, so the app state carries the same
        // account object the app itself would get.
        val account = runBlocking { PortalApi(context).session() }.account
        LotteryStore.attach(context, MutableStateFlow(PortalUiState(loading = false, authenticated = true, account = account)),
            CoroutineScope(Dispatchers.Main), {})
        // The store takes up the new account asynchronously. Waiting until its owner equals
        // lotteryOwner(account) keeps later steps from running against the previous test's owner.
        await { LotteryStore.state.value.owner == lotteryOwner(account) }
        return context
    }

    /**
     * Every lottery built here has minimumCount 1 and one silver prize (count 1, amount 100),
     * created under creatorUid's account. The extra pairs are put last, so they add keys such as
     * "keyword" or "manual" or override the defaults.
     */
    private fun lottery(creatorUid: Long, title: String, vararg extra: Pair<String, Any>): StubLottery =
        stub.createLottery(stub.accountForUid(creatorUid), JSONObject().put("title", title).put("minimumCount", 1)
            .put("prizes", JSONArray().put(JSONObject().put("type", "silver").put("name", "银元").put("count", 1).put("amount", 100)))
            .apply { extra.forEach { (k, v) -> put(k, v) } })

    @Test
    fun floatingPanelListsOngoingLotteriesAndCollapsesAndHides() {
        // The lottery belongs to 7302 while 7301 is signed in, so the panel shows it with zero
        // entrants and not joined.
        val item = lottery(7302, "周末抽奖")
        attach(7301)
        compose.setContent { LotteryChatHost() }
        await { shown("周末抽奖") }
        assertTrue(shown("🎁 抽奖"))
        assertTrue(shown("报名中 · 0 人 · 未报名"))
        // Collapsing turns the panel into a tab whose label is the two characters on separate
        // lines. Clicking that tab offers the hide option.
        compose.onNodeWithText("‹").performClick()
        await { shown("抽\n奖") }
        compose.onNodeWithText("抽\n奖").performClick()
        await { shown("不展示") }
        compose.onNodeWithText("不展示").performClick()
        await { !shown("周末抽奖") }
        // Hiding is kept in the store's entryHidden flag. The id check only confirms the stub
        // created the lottery.
        assertTrue(LotteryStore.state.value.entryHidden && item.id > 0)
    }

    @Test
    fun centreTabsPageRecordsWithLoadMore() {
        attach(7311)
        // The twelve lotteries are created after attach and by the signed-in account itself, so
        // they all land in the publishing-records tab.
        repeat(12) { lottery(7311, "我的抽奖 ${it + 1}") }
        LotteryStore.openCenter()
        compose.setContent { LotteryDialogs() }
        await { shown("抽奖中心") }
        compose.onNodeWithText("发布记录").performClick()
        // The first page shows record 12 but not record 2. After load more, record 2 appears and
        // the button goes away, which means the second request returned the rest of the records.
        await { shown("我的抽奖 12") && shown("加载更多") }
        assertTrue(!shown("我的抽奖 2"))
        compose.onNodeWithText("加载更多").performScrollTo().performClick()
        await { shown("我的抽奖 2") && !shown("加载更多") }
    }

    /** The page's end of the channel: records what the app posts to the page. */
    private class PagePort : WebMessagePort() {
        val replies = mutableListOf<JSONObject>()
        /**
         * Every reply is parsed as a JSON object, so a reply that is not JSON fails the test here.
         */
        override fun postMessage(message: WebMessage) { replies += JSONObject(message.data) }
        override fun close() {}
        override fun setWebMessageCallback(callback: WebMessageCallback?) {}
        override fun setWebMessageCallback(callback: WebMessageCallback?, handler: Handler?) {}
    }

    @Test
    fun publishesThroughThePageMessagePortWithPreview() {
        val context = attach(7321)
        // The page itself does not run here; the view only reports the form's address, as a loaded page would.
        val view = object : WebView(context) {
            // The address is built from the stub's url, so it points at the same host the app
            // sends its portal requests to.
            override fun getUrl(): String = "${stub.url}/lottery/create?portal=1"
        }
        // The preview starts empty. The callback fills it when the page asks for a preview and
        // clears it after a create succeeds.
        val preview = mutableStateOf<LotteryFormPreview?>(null)
        val browser = mutableStateOf<WebView?>(view)
        val callback = LotteryWebMessageCallback(view, LotteryStore.state.value.owner, CoroutineScope(Dispatchers.Main), preview,
            { action, input -> LotteryStore.form(action, input ?: JSONObject()) }, browser, mutableStateOf(true), mutableStateOf(""))
        val page = PagePort()
        // Replies arrive asynchronously in page.replies and are matched to requests by the "id"
        // field each message carries.
        fun send(json: JSONObject) = callback.onMessage(page, WebMessage(json.toString()))
        send(JSONObject().put("id", "1").put("action", "context").put("input", JSONObject()))
        await { page.replies.any { it.optString("id") == "1" } }
        // The context request is answered under "result", with the signed-in account's nickname in
        // the hdsky_<uid> form.
        assertEquals("hdsky_7321", page.replies.first { it.optString("id") == "1" }.getJSONObject("result").getString("nickname"))
        send(JSONObject().put("id", "2").put("action", "preview").put("input", JSONObject().put("summary", "奖品：银元 ×1").put("confirmLabel", "")))
        // The preview is checked without waiting: the callback has set it by the time onMessage
        // returns. An empty confirmLabel from the page is replaced by the default label.
        assertEquals("确认发布", preview.value?.confirmLabel)
        val spec = JSONObject().put("title", "页面发布的抽奖").put("minimumCount", 1)
            .put("prizes", JSONArray().put(JSONObject().put("type", "silver").put("name", "银元").put("count", 1).put("amount", 50)))
        send(JSONObject().put("id", "3").put("action", "create").put("input", JSONObject().put("spec", spec)))
        await { page.replies.any { it.optString("id") == "3" } }
        // A successful create is answered with a "result" key.
        assertTrue(page.replies.first { it.optString("id") == "3" }.has("result"))
        assertTrue(stub.lotteries().any { it.title == "页面发布的抽奖" && it.creator.hdskyUid == 7321L })
        // After publishing, the preview is cleared and the store no longer reports a create in
        // progress.
        assertEquals(null, preview.value)
        assertTrue(!LotteryStore.state.value.createPending)
        // A message for an action the page may not ask for is ignored.
        send(JSONObject().put("id", "4").put("action", "draw"))
        assertTrue(page.replies.none { it.optString("id") == "4" })
    }

    @Test
    fun detailCopiesTheKeywordJoinsLeavesAndDraws() {
        // This lottery belongs to another account and carries a keyword, which the detail view
        // offers to copy.
        val other = lottery(7332, "大家来抽", "keyword" to "口令123")
        val mine = lottery(7331, "我发的抽奖", "manual" to true)
        attach(7331)
        // An entrant is added straight into the stub's record, so the viewer's own manual lottery
        // has someone to draw.
        stub.lotteries().first { it.id == mine.id }.participants += stub.accountForUid(7333)
        compose.setContent { LotteryDialogs() }
        LotteryStore.open(other.id)
        await { shown("参与抽奖") }
        compose.onNodeWithText("复制口令").performScrollTo().performClick()
        // The keyword is read back from the system clipboard's first item.
        assertEquals("口令123", (compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text)
        compose.onNodeWithText("参与抽奖").performScrollTo().performClick()
        assertTrue(shown("确认参与本次抽奖？"))
        compose.onNodeWithText("确认").performClick()
        // The wait covers both the joined label and busy clearing, so the next click does not land
        // while the join request is still in flight.
        await { shown("✓ 已报名") && !LotteryStore.state.value.busy }
        compose.onNodeWithText("退出报名").performScrollTo().performClick()
        compose.onNodeWithText("确认").performClick()
        await { shown("尚未报名") && !LotteryStore.state.value.busy }
        // The open detail is dismissed before the second lottery is opened.
        LotteryStore.dismiss()
        LotteryStore.open(mine.id)
        await { shown("确认开奖") }
        compose.onNodeWithText("确认开奖").performScrollTo().performClick()
        compose.onNodeWithText("确认").performClick()
        await { shown("中奖名单") && shown("已开奖") }
        // The draw is confirmed in the stub's own record as well as on screen.
        assertEquals("settled", stub.lotteries().first { it.id == mine.id }.status)
    }

    @Test
    fun claimsAPrizeCodeAndCopiesIt() {
        // This lottery is built by hand because its single prize is a code with redemption
        // instructions and it uses targetCount, neither of which the lottery helper sets.
        val item = stub.createLottery(stub.accountForUid(7342), JSONObject().put("title", "激活码抽奖").put("targetCount", 1)
            .put("prizes", JSONArray().put(JSONObject().put("type", "code").put("name", "激活码").put("count", 1).put("instructions", "到官网兑换"))))
        attach(7341)
        compose.setContent { LotteryDialogs() }
        LotteryStore.open(item.id)
        await { shown("参与抽奖") }
        compose.onNodeWithText("参与抽奖").performScrollTo().performClick()
        compose.onNodeWithText("确认").performClick()
        // After joining, the test waits until the claim button is shown and the store is idle
        // before pressing it.
        await { shown("领取并显示密钥") && !LotteryStore.state.value.busy }
        compose.onNodeWithText("领取并显示密钥").performScrollTo().performClick()
        await { shown("复制密钥") }
        compose.onNodeWithText("复制密钥").performScrollTo().performClick()
        // single() fails unless the stub holds exactly one winner, and !! fails if that winner has
        // no code.
        val code = stub.lotteries().first { it.id == item.id }.winners.single().code!!
        // The copy confirmation includes the copied code itself.
        await { shown("已复制：$code") }
        assertTrue(shown("到官网兑换"))
    }

    @Test
    fun unconfirmedActionIsRetriedWithTheSameRequestKey() {
        val item = lottery(7352, "重试抽奖")
        attach(7351)
        val keys = mutableListOf<String>()
        // Every POST to a lottery action now fails with a 502, and the request key each one
        // carried is recorded.
        stub.route("POST", "/api/portal/lotteries/*") { call ->
            keys += call.body.getString("requestKey")
            throw PortalFail(502, "网关超时")
        }
        try {
            LotteryStore.open(item.id)
            await { LotteryStore.state.value.detail != null }
            LotteryStore.act(item.id, "join")
            // Exactly one request went out. The store keeps the failed join as pending because its
            // outcome on the server is unknown.
            await { !LotteryStore.state.value.busy && keys.size == 1 }
            assertEquals("join", LotteryStore.state.value.pending?.action)
            LotteryStore.act(item.id, "leave")
            // While an action is pending, a different action such as leave is refused with a
            // message instead of being sent.
            assertEquals("上一项操作结果待确认，请先重试原操作", LotteryStore.state.value.message)
        } finally {
            // The normal lottery routes are restored even when an assertion above fails, so later
            // tests do not hit the failing route.
            LotteryPortalRoutes.install(stub)
        }
        LotteryStore.retryPending()
        // The retry goes to the restored routes, and the pending action is cleared once the stub
        // confirms it.
        await { LotteryStore.state.value.pending == null && !LotteryStore.state.value.busy }
        assertTrue(stub.lotteries().first { it.id == item.id }.participants.any { it.hdskyUid == 7351L })
        // The stand-in keeps each handled request under its key: the retry went out with the first key.
        val handled = stub.state("lotteries.keys") { java.util.concurrent.ConcurrentHashMap<String, JSONObject>() }
        // The stub stores handled requests under "<account id>:<request key>", so finding the
        // first recorded key shows the retry reused it.
        assertTrue(handled.containsKey("${stub.accountForUid(7351).id}:${keys[0]}"))
        LotteryStore.dismiss()
    }
}
