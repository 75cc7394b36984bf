/*
 * Drives the Games tab against a PortalStub server: lobby joins, a full table round, auto sign-up,
 * emotes, the lucky wheel, horses, leaderboards, ledger drops, chat sign-up cards, turn
 * notifications and voice prompts. Accounts are signed in by uid through GamesComposeTest. A
 * second uid can therefore open tables or settle rounds with direct PortalApi calls while the view
 * model under test observes the result. Waits go through await, which advances the main looper
 * until the screen or state matches.
 */
package de.brasatra.hdsky.games

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import de.brasatra.hdsky.GameTurnService
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.ChatGameSignup
import de.brasatra.hdsky.model.ChatSignupGame
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.DiceForumViewModel
import de.brasatra.hdsky.ui.GameAudioSettings
import de.brasatra.hdsky.ui.GameVoicePrompts
import de.brasatra.hdsky.ui.MiniGameCenter
import de.brasatra.hdsky.ui.screens.ChatSignupRoundScreen
import de.brasatra.hdsky.ui.screens.GameTableScreen
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The Games tab against the portal stand-in, one test per job. */
class GamesJobsTest : GamesComposeTest() {
    /** Another account opens a table with [ante] through the same requests the app sends. */
    private fun openTable(uid: Long, kind: GameKind, ante: Long): Long =
        runBlocking { GamesPortal.signIn(uid).gameAction(kind, "start", ante).snapshot.roundId }

    @Test
    fun lobbyListsTablesWithJoinAndWatch() {
        // Uid 9101 opens the table, so 9102 finds it in the lobby. The wait for 9,000 checks that
        // the 1,000 ante was taken from the 10,000 shown before joining.
        val round = openTable(9101, GameKind.ZHAJINHUA, 1_000)
        val vm = signedInVm(9102)
        val focused = mutableStateOf(false)
        compose.setContent { GamesHost(vm, DiceForumViewModel(app), focused) }
        await { shows("牌桌 #$round") }
        assertTrue(shows("HDSky 游戏大厅") && shows("银元 10,000") && shows("观战"))
        compose.onAllNodesWithText("加入").onFirst().performClick()
        // Joining flips the focused flag the host was given and marks the view model's game as
        // joined.
        await { focused.value && vm.state.value.game?.selfJoined == true }
        await { vm.state.value.wallet.balance == 9_000L }
        assertTrue(shows("等待牌桌操作"))
    }

    @Test
    fun detailShowsBannerTablesSettingsAndBoards() {
        val vm = signedInVm(9111, GameKind.SHOWHAND)
        compose.setContent { GamesHost(vm, DiceForumViewModel(app), mutableStateOf(true)) }
        await { shows("牌桌列表") }
        assertTrue(shows("梭哈") && shows("创建牌局") && shows("自动报名") && shows("自动开局") && shows("梭哈排行榜"))
    }

    @Test
    fun jobs3and4_tableRunsARoundToTheSettlement() {
        // Creates a table, opens the joined round, begins it, looks at the cards and calls until
        // the settlement appears. The last wait only checks that the balance moved off 10,000, in
        // either direction.
        val vm = signedInVm(9121, GameKind.ZHAJINHUA)
        val focused = mutableStateOf(true)
        compose.setContent { GamesHost(vm, DiceForumViewModel(app), focused) }
        await { shows("创建牌局") }
        compose.onNodeWithText("创建牌局").performScrollTo().performClick()
        await { vm.state.value.game?.tables?.any { it.action == "joined" } == true }
        compose.onAllNodesWithText("当前局").onFirst().performClick()
        await { shows("开局") }
        compose.onNodeWithText("开局").performClick()
        await { shows("看牌") }
        compose.onNodeWithText("看牌").performClick()
        await { vm.state.value.game?.selfSeen == true && shows("我的牌面") }
        // Makes at most two calls. Each pass waits for this player's turn with no request busy,
        // and the click is skipped once the settlement text shows, so a round that ends early does
        // not break the loop.
        repeat(2) {
            // The dock is disabled while the previous action is in flight.
            await { (vm.state.value.game?.selfIsTurn == true && !vm.state.value.busy) || shows("参与牌局结算") }
            if (!shows("参与牌局结算")) compose.onAllNodes(hasText("跟注", substring = true) and hasClickAction()).onFirst().performClick()
        }
        await { shows("参与牌局结算") }
        assertTrue(shows("🏆", substring = true))
        await { vm.state.value.wallet.balance != 10_000L }
    }

    @Test
    fun autoSignupJumpsToTheTableOnceJoined() {
        // 9131 opens a TENHALF table with a 500 ante, so 9132's auto sign-up has a table to join.
        openTable(9131, GameKind.TENHALF, 500)
        val vm = signedInVm(9132, GameKind.TENHALF)
        compose.setContent { GamesHost(vm, DiceForumViewModel(app), mutableStateOf(true)) }
        await { shows("自动报名") }
        // The header's chat switch comes first, then the auto sign-up switch.
        compose.onAllNodes(isToggleable())[1].performClick()
        // Switching auto sign-up on joins the open table and shows the waiting text, with no
        // manual join.
        await { vm.state.value.game?.selfJoined == true && shows("等待牌桌操作") }
        assertTrue(vm.state.value.game!!.autoSignup.enabled)
    }

    @Test
    fun emoteShowsAsCloudLine() {
        val vm = signedInVm(9141, GameKind.ZHAJINHUA)
        // The round is started straight through the view model, and the table screen is composed
        // alone with that round id, skipping the lobby. The emote's quoted line must appear, and
        // busy must be clear afterwards.
        vm.gameAction("start", 1_000)
        await { vm.state.value.game?.selfJoined == true }
        val round = vm.state.value.game!!.roundId
        compose.setContent {
            val state by vm.state.collectAsState()
            GameTableScreen(state, null, round, false, {}, {}, {}, vm::gameAction, vm::sendGameEmote)
        }
        await { shows("👏 好牌！") }
        compose.onNodeWithText("👏 好牌！").performClick()
        await { shows("“好牌！”") }
        assertFalse(vm.state.value.busy)
    }

    @Test
    fun luckyWheelSpinsWithFreeSpins() {
        val vm = signedInVm(9151, GameKind.LUCKY)
        // The home page's free-spin shortcut hands today's free spins over as the prefill.
        compose.setContent { GamesHost(vm, DiceForumViewModel(app), mutableStateOf(true), freeSpins = 3) }
        // The prefill of 3 shows both in the header text and in the count field.
        await { shows("免费次数 3 · 每抽 2,000 银元") && shows("3") }
        compose.onNode(hasSetTextAction()).performTextReplacement("2")
        compose.onNodeWithText("开始转动").performScrollTo().performClick()
        await { vm.state.value.lucky?.lastResult?.spinCount == 2 }
        await { shows("本次结果：2 抽", substring = true) && shows("幸运轮盘 2 抽") }
        // Two spins out of three free spins leave one.
        assertEquals(1, vm.state.value.lucky!!.freeSpins)
    }

    @Test
    fun horseAdoptCareAndRace() {
        // The horse is named through the text field. One walk and one feed each raise a daily
        // counter to 1, then a player race is created and joined and the free official entry is
        // taken.
        val vm = signedInVm(9161, GameKind.HORSE)
        compose.setContent { GamesHost(vm, DiceForumViewModel(app), mutableStateOf(true)) }
        await { shows("认养马匹") }
        compose.onNodeWithText("尚未认养").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("赤兔")
        compose.onNodeWithText("认养马匹").performClick()
        await { shows("赤兔 · Lv.1") }
        compose.onNodeWithText("遛马").performClick()
        await { vm.state.value.horse?.walkCountToday == 1 }
        compose.onNodeWithText("普通草料").performScrollTo().performClick()
        await { vm.state.value.horse?.feedCountToday == 1 }
        compose.onNodeWithText("创建比赛").performClick()
        await { vm.state.value.horse?.playerRace?.joined == true }
        compose.onNodeWithText("免费报名").performClick()
        await { vm.state.value.horse?.officialRace?.joined == true && shows("已报名今日官方赛") }
    }

    @Test
    fun leaderboardShowsASettledRound() {
        // 9171 starts, begins and calls twice through PortalApi, so the round settles before 9172
        // opens the tab. 9171's user name then appears on the ZHAJINHUA board.
        val api = GamesPortal.signIn(9171)
        runBlocking {
            api.gameAction(GameKind.ZHAJINHUA, "start", 1_000)
            api.gameAction(GameKind.ZHAJINHUA, "begin")
            repeat(2) { api.gameAction(GameKind.ZHAJINHUA, "call") }
        }
        val vm = signedInVm(9172, GameKind.ZHAJINHUA)
        compose.setContent { GamesHost(vm, DiceForumViewModel(app), mutableStateOf(true)) }
        await { shows("hdsky_9171", substring = true) }
        assertTrue(shows("炸金花排行榜"))
    }

    @Test
    fun gameDropFromTheLedgerShowsANotice() {
        val vm = signedInVm(9181)
        // Activates the scratch features for 9181's account key and runs the looper for 3 s, so
        // their work is already going before the round is played.
        vm.scratchFeatures.setActive("hdsky:9181", true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // A plain PortalApi reuses the session signed in last, which is 9181's, because the cookie
        // jar keeps it.
        val api = PortalApi(app)
        runBlocking {
            api.gameAction(GameKind.SHOWHAND, "start", 200)
            api.gameAction(GameKind.SHOWHAND, "begin")
            // Six calls wrapped in runCatching: any that fail, for example after the round has
            // ended, are ignored.
            repeat(6) { runCatching { api.gameAction(GameKind.SHOWHAND, "call") } }
        }
        idleUntil { vm.state.value.randomDropNotice != null }
        assertEquals(20L, vm.state.value.randomDropNotice!!.amount)
        // Deactivates the scratch features so their work does not outlive the test.
        vm.scratchFeatures.setActive("hdsky:9181", false)
    }

    @Test
    fun miniGameCenterSpinsOnce() {
        val vm = signedInVm(9191)
        // Selecting LUCKY before composing makes the mini game centre open on the wheel, whose
        // one-spin button then records a single spin.
        vm.selectMiniGame(GameKind.LUCKY)
        compose.setContent {
            val state by vm.state.collectAsState()
            MiniGameCenter(state, Modifier.fillMaxSize(), vm::selectMiniGame, vm::gameAction, vm::horseAction, vm::horseRaceAction) {}
        }
        await { shows("转 1 次") && shows("娱乐大厅") }
        compose.onNodeWithText("转 1 次").performClick()
        await { vm.state.value.lucky?.lastResult?.spinCount == 1 }
    }

    @Test
    fun joinARoundFromAChatSignupCard() {
        // 9201 opens a TENHALF round with an 800 ante. The sign-up card for it expires 60 s from
        // now, and 9202 replaces the amount with 500 before confirming.
        val round = openTable(9201, GameKind.TENHALF, 800)
        val api = GamesPortal.signIn(9202)
        val target = ChatGameSignup(ChatSignupGame.TENHALF, round, System.currentTimeMillis() + 60_000, 800)
        compose.setContent { ChatSignupRoundScreen(target, api, {}, {}, {}, {}, {}) }
        await { shows("确认报名") }
        compose.onNode(hasSetTextAction()).performTextReplacement("500")
        compose.onNodeWithText("确认报名").performClick()
        await { shows("报名请求已提交") }
    }

    @Test
    fun turnAlertFromThePollingService() {
        // The permission is granted up front so that posting the turn alert is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val api = GamesPortal.signIn(9211)
        runBlocking {
            api.gameAction(GameKind.ZHAJINHUA, "start", 1_000)
            api.gameAction(GameKind.ZHAJINHUA, "begin")
        }
        val round = runBlocking { api.game(GameKind.ZHAJINHUA).roundId }
        // Builds and starts GameTurnService directly, then polls the shadow NotificationManager
        // for the alert by its title. The alert's content intent must carry open_game, the game
        // kind name and the round id of 9211's table.
        val service = Robolectric.buildService(GameTurnService::class.java).create().startCommand(0, 1)
        val manager = app.getSystemService(NotificationManager::class.java)
        idleUntil { shadowOf(manager).allNotifications.any { it.extras.getString("android.title") == "炸金花轮到你了" } }
        val intent = shadowOf(shadowOf(manager).allNotifications.first { it.extras.getString("android.title") == "炸金花轮到你了" }.contentIntent).savedIntent
        assertTrue(intent.getBooleanExtra("open_game", false))
        assertEquals("ZHAJINHUA", intent.getStringExtra("game_kind"))
        assertEquals(round, intent.getLongExtra("game_round_id", 0))
        // The service is destroyed before the view model part, so its polling stops.
        service.destroy()
        // MainActivity hands the extras on as a notification route; the Games tab opens that table.
        val vm = signedInVm(9211)
        compose.setContent { GamesHost(vm, DiceForumViewModel(app), mutableStateOf(false)) }
        // Passes the round as a notification route; the table must open on the text telling the
        // player it is their turn.
        vm.selectRound(GameKind.ZHAJINHUA, round, fromNotification = true)
        await { shows("现在轮到你操作") }
    }

    @Test
    fun voicePromptsFollowTheProfileSwitch() {
        // Earlier tests may have made the process-wide engine; start from none.
        listOf("speech" to null, "ready" to false).forEach { (name, value) ->
            GameVoicePrompts::class.java.getDeclaredField(name).apply { isAccessible = true }.set(GameVoicePrompts, value)
        }
        // Resetting ShadowTextToSpeech clears its last-instance record, so the null check below
        // sees only this test's calls.
        ShadowTextToSpeech.reset()
        GameAudioSettings.setVoiceEnabled(app, false)
        // With voice off, play creates no engine.
        GameVoicePrompts.play(app, "zhajinhua_call")
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
        GameAudioSettings.setVoiceEnabled(app, true)
        GameVoicePrompts.play(app, "zhajinhua_call")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()!!
        // The init callback is fired by hand with SUCCESS. After it, the last spoken text must be
        // the prompt for zhajinhua_call.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("跟注", shadowOf(tts).lastSpokenText)
        // An unknown key has no prompt text.
        assertNull(GameVoicePrompts.promptText("zhajinhua_unknownaction"))
    }
}
