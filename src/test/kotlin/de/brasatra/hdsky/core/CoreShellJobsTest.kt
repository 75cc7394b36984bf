/*
 * Runs the app's core jobs from MainActivity's start in one test method, against the portal stub
 * CorePortalRule serves for UID 3001, calling private steps in a fixed order. Each step starts
 * where the previous one left the screen and the stub account. The check-in's 100 silver and the
 * exchange's 500 build up to the 10,600 balance the wallet step asserts, and the last steps log
 * out and sign in again through Telegram. Time is moved by hand: pass advances the Compose clock
 * and the main looper together, and until idles both before each check and dumps the semantics
 * tree when it times out. Changing the order of the steps changes the balances and screens they
 * expect.
 */
package de.brasatra.hdsky.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.MainActivity
import de.brasatra.hdsky.MiniAppOverlayService
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.stubs.CoreAccountRoutes
import de.brasatra.hdsky.stubs.CoreTelegramRoutes
import de.brasatra.hdsky.stubs.StartScreens.SHELL_TITLE
import de.brasatra.hdsky.stubs.StartScreens.shows
import de.brasatra.hdsky.stubs.StartScreens.tap
import de.brasatra.hdsky.stubs.UpdateServerStub
import de.brasatra.hdsky.ui.NavigationStyle
import de.brasatra.hdsky.ui.PortalForegroundStore
import de.brasatra.hdsky.ui.SCAN_RESULT
import de.brasatra.hdsky.ui.ShellPreferenceStore
import de.brasatra.hdsky.ui.TV_LOGIN_SCAN_ACTION
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/**
 * The core jobs from the app's start, signed in as UID 3001 (on a tall screen so whole lists compose), one after
 * the other in one run of the app: Robolectric keeps process-wide stores between tests, so later MainActivity
 * tests of a sandbox don't start clean.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2400dp")
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class, androidx.compose.ui.test.ExperimentalTestApi::class)
class CoreShellJobsTest {
    private val portal = CorePortalRule(uid = 3001)
    // Compose-scoped coroutines resume on the test thread as on the device's main thread (the default test
    // dispatcher is unconfined: the avatar editor's state would be written from network threads).
    private val compose = createAndroidComposeRule(MainActivity::class.java, kotlinx.coroutines.test.StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(portal).around(compose)

    /**
     * The application context, from which the shell preference store and the appearance
     * preferences are read.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun coreJobsFromTheAppsStart() {
        compose.await(SHELL_TITLE)
        // Robolectric's snackbar host keeps its first snackbar, so only the first message is read from the screen.
        tabsSwitchAndBackEndsWithExitHint()
        walletAndAvatarRefreshEvery30sOnlyInForeground()
        homeDailyCheckinPaysAndShowsServerMessage()
        walletTabShowsAssetsAndExchangesAfterConfirm()
        homeFreeSpinShortcutOpensTheWheelAndTheSpinShows()
        tvLoginScanShowsTvCodeAndConfirms()
        avatarEditorSavesPresetThenZoomedImageAfterConflict()
        updateRowChecksAndShowsTrustRefusal()
        systemOverlayAsksPermissionThenStartsService()
        profileNavigationAndAppearanceSettingsAreKeptAndApplied()
        logoutAsksThenReturnsToLoginAndEndsServerSession()
        telegramLoginRejectedThenConfirmed()
    }

    private fun walletAndAvatarRefreshEvery30sOnlyInForeground() {
        // Counts the wallet GETs in the stub's request log. A rise in this count shows a refresh
        // round has run.
        fun walletReads() = portal.stub.log.count { it.startsWith("GET /api/portal/wallet ->") }
        // Another device changes the avatar and the site name goes blank: the next 30 s round takes both up,
        // and the header keeps the last confirmed site name.
        CoreAccountRoutes.avatar(portal.account).apply { revision += 1; avatarId = "preset-3" }
        portal.account.nickname = ""
        val before = walletReads()
        pass(30)
        // One 30-second round must re-read the wallet, fetch the new preset image and take up the
        // blank site name. The header is then expected to keep the earlier greeting.
        until { walletReads() > before && portal.stub.log.any { "preset-3.png" in it } && viewModel().state.value.account?.hdskyNickname == "" }
        compose.await("你好，hdsky_3001")
        // The nickname is restored so the later steps see the usual name.
        portal.account.nickname = "hdsky_3001"
        // In the background nothing polls; back in the foreground the loop starts again at once.
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        pass(1)
        // Real time is allowed to pass so that work already started on other threads can finish
        // before the log is counted.
        Thread.sleep(1_000)
        assertFalse(PortalForegroundStore.active.value)
        val stopped = walletReads()
        pass(60)
        Thread.sleep(2_000)
        // Sixty seconds on both clocks without a single new wallet read shows nothing polls in the
        // background.
        assertEquals(stopped, walletReads())
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        // No clock is advanced before this wait, so the read must come from the loop restarting on
        // resume.
        until { walletReads() > stopped }
    }

    private fun avatarEditorSavesPresetThenZoomedImageAfterConflict() {
        val avatar = CoreAccountRoutes.avatar(portal.account)
        // Preset tiles are matched as clickable nodes inside the dialog that have no text. The
        // editor is ready when exactly three of them are found.
        val presets = hasClickAction() and hasAnyAncestor(isDialog()) and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }
        fun openEditor() {
            // The avatar button is found by its click action's label, not by text.
            compose.onNode(SemanticsMatcher("更换头像") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "更换头像" })
                .performSemanticsAction(SemanticsActions.OnClick)
            until { compose.onAllNodes(presets).fetchSemanticsNodes().size == 3 }
        }
        // The save helper waits for an enabled "完成" button, clicks it, then polls the given
        // condition.
        fun save(done: () -> Boolean) {
            until { compose.onAllNodes(hasText("完成") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("完成")).performSemanticsAction(SemanticsActions.OnClick)
            until(check = done)
        }
        openEditor()
        // Picking the second tile should store "preset-2" on the stub's avatar.
        compose.onAllNodes(presets)[1].performSemanticsAction(SemanticsActions.OnClick)
        save { !compose.shows("设置头像") }
        assertEquals("preset-2", avatar.avatarId)

        // A gallery image (blue, red square in the middle) zoomed 2x onto the red, saved after another device's change.
        val uri = Uri.parse("content://media/external/images/media/7")
        // A 200 by 200 blue bitmap with a red square from 50 to 150. At 2x zoom, a centred view
        // covers 100 pixels, spanning 50 to 150, so it holds only red.
        val image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            Canvas(this).drawRect(50f, 50f, 150f, 150f, Paint().apply { color = Color.RED })
        }
        val bytes = java.io.ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The content resolver now serves these PNG bytes for the uri the picker result will
        // carry.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        openEditor()
        compose.onNode(hasText("从相册选择") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        // The gallery pick goes out as an activity-for-result start. Its request code is used to
        // deliver the result.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        compose.activity.runOnUiThread {
            // dispatchResult returns true only if a launcher was registered for that request code,
            // so this also checks the editor is listening.
            assertTrue(compose.activity.activityResultRegistry.dispatchResult(picker.requestCode, Activity.RESULT_OK, Intent().setData(uri)))
        }
        compose.await("拖动调整位置")
        // The editor's slider is set to 2 through the progress semantics action.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        // Bumping the revision before saving makes the first save conflict. The second save then
        // succeeds against the refreshed revision.
        avatar.revision += 1
        save { compose.shows("头像已在其他设备修改，已刷新。请确认后再次保存。") }
        save { !compose.shows("设置头像") }
        assertEquals("upload", avatar.source)
        // The upload came back through the avatar cache: a 512 px PNG of the red centre.
        val cached = File(context.filesDir, "unified-avatars").walk().single { it.name == "${avatar.revision}.png" }
        val shown = cached.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(512, shown.width)
        // A red corner pixel shows the saved image was cut from the zoomed centre.
        assertEquals(Color.RED, shown.getPixel(0, 0))
    }

    /** Lets [seconds] pass on the Compose clock and the main looper's clock (the app's delays run on either). */
    private fun pass(seconds: Long) {
        compose.mainClock.advanceTimeBy(seconds * 1_000)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))
    }

    /**
     * Each poll idles the main looper for 100 ms and advances one Compose frame, so delays on
     * either clock make progress while the test waits. The default timeout is 40 seconds.
     */
    private fun until(timeoutMs: Long = 40_000, check: () -> Boolean) = try {
        compose.waitUntil(timeoutMs) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            compose.mainClock.advanceTimeByFrame()
            check()
        }
    } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
        // On timeout, the whole semantics tree is printed before the exception is rethrown, to
        // show what was on screen.
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        throw timeout
    }

    private fun homeDailyCheckinPaysAndShowsServerMessage() {
        // The home summary starts at zero income and spending.
        compose.await("收入 0 · 支出 0 · 净 0")
        compose.click("签到并领取 100 银元")
        compose.await("今日已签到")
        compose.await("收入 100 · 支出 0 · 净 100")
        // The 100-silver check-in leaves the account at 10,100.
        assertEquals(10_100L, portal.account.balance)
    }

    /** Home's today panel: the free-spin shortcut opens the wheel with today's free spins; the spin shows on Home. */
    private fun homeFreeSpinShortcutOpensTheWheelAndTheSpinShows() {
        compose.tap("大厅")
        compose.click("免费旋转 3 / 3")
        compose.await("免费次数 3 · 每抽 2,000 银元")
        // The shortcut also selects the lucky wheel in the view model.
        assertEquals(GameKind.LUCKY, viewModel().state.value.selectedGame)
        // The spin count field is prefilled with the three free spins.
        compose.onNode(hasSetTextAction()).assert(hasText("3"))
        compose.click("开始转动")
        compose.await("本次结果：3 抽")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.tap("大厅")
        // After the spin, the home shortcut shows 0 of 3 free spins left.
        compose.await("免费旋转 0 / 3")
    }

    private fun walletTabShowsAssetsAndExchangesAfterConfirm() {
        compose.click("钱包")
        compose.await("可用银元")
        compose.await("邀请卡")
        compose.click("魔力兑换银元")
        // The first text field on the exchange form takes the amount.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("500")
        compose.click("提交兑换")
        compose.await("确认提交 500 的魔力兑换银元？")
        compose.click("确认")
        compose.await("10,600")
        // The 500 exchanged is added to the 10,100 left by the check-in, giving 10,600, and magic
        // ends at 4,500.
        assertEquals(10_600L, portal.account.balance)
        assertEquals(4_500L, portal.account.magic)
    }

    private fun tabsSwitchAndBackEndsWithExitHint() {
        compose.click("钱包")
        compose.await("可用银元")
        // The first back press leaves the wallet tab for the home title. The second press only
        // shows the exit hint.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.await(SHELL_TITLE)
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.await("再按一次退出 TinyHD")
    }

    private fun tvLoginScanShowsTvCodeAndConfirms() {
        // Registers a pending TV login in the stub. Its challenge goes into the scanned URI, and
        // its code should appear on screen.
        val tv = CoreAccountRoutes.openTvLogin(portal.stub)
        // The bottom bar was used for the wallet; the profile tab is selected the way the floating menu does.
        compose.activityRule.scenario.onActivity { viewModel().selectTab(de.brasatra.hdsky.model.AppTab.PROFILE) }
        compose.click("扫码登录电视")
        answerScan("hdsky://tv-login/v1/${tv.challenge}")
        compose.await(tv.code)
        compose.click("确认登录")
        compose.await("电视已登录")
        // The stub records the account object that confirmed the login, so assertSame checks it
        // was this signed-in account.
        assertSame(portal.account, tv.confirmedBy)
        compose.click("完成")

        // A QR code that is not a TV login, then a request that expired meanwhile.
        compose.click("扫码登录电视")
        answerScan("https://example.invalid/")
        compose.await("这不是 HDSky 电视登录二维码")
        // validMs = -1 creates a request that has already expired when it is scanned.
        val expired = CoreAccountRoutes.openTvLogin(portal.stub, validMs = -1)
        compose.click("重新扫码")
        answerScan("hdsky://tv-login/v1/${expired.challenge}")
        compose.await("电视登录请求已过期，请在电视上刷新二维码")
        compose.click("关闭")
    }

    private fun updateRowChecksAndShowsTrustRefusal() {
        // The update server is closed when the block ends. The system property points the app's
        // update check at it.
        UpdateServerStub().start().use { updates ->
            System.setProperty("hdsky.updates.url", updates.url)
            compose.click("账号与应用")
            compose.scrollClick("软件更新")
            // The manifest served here fails signature verification, so the app refuses the
            // update.
            compose.await("更新清单签名验证失败")
            compose.await("更新未完成")
            assertTrue(updates.requests.contains("GET /releases/android/stable/latest.json"))
            compose.click("关闭")
        }
    }

    private fun systemOverlayAsksPermissionThenStartsService() {
        // With drawing over other apps denied, the overlay row asks for the permission instead of
        // starting the service.
        ShadowSettings.setCanDrawOverlays(false)
        compose.click("聊天与游戏")
        compose.scrollClick("开启悬浮窗权限")
        val app = shadowOf(compose.activity.application)
        // startedActivity skips any other started activities until it finds the overlay-permission
        // settings intent.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, startedActivity(compose.activity.application) { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }.action)
        ShadowSettings.setCanDrawOverlays(true)
        // With the permission granted, the activity goes through STARTED back to RESUMED, and the
        // test then expects the overlay service to have been started.
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        assertEquals(MiniAppOverlayService::class.java.name, app.nextStartedService.component?.className)
    }

    private fun profileNavigationAndAppearanceSettingsAreKeptAndApplied() {
        compose.await("聊天室游戏通知")
        // The second toggle on the screen is expected to switch the chat game notices off in the
        // shell preferences.
        compose.onAllNodes(isToggleable())[1].performClick()
        assertFalse(ShellPreferenceStore.get(context).state.value.chatGameNotices)
        compose.click("外观")
        compose.click("悬浮菜单")
        assertEquals(NavigationStyle.LIQUID, ShellPreferenceStore.get(context).state.value.navigation)
        compose.await("悬浮菜单图标样式")
        // With the floating menu style, the bottom bar's wallet label is expected to disappear.
        compose.waitUntil(10_000) { !compose.shows("钱包") }
        compose.click("明亮")
        // Choosing the bright theme is expected to write "light" to the appearance preferences.
        assertEquals("light", context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("mode", null))
    }

    private fun logoutAsksThenReturnsToLoginAndEndsServerSession() {
        compose.click("账号与应用")
        compose.scrollClick("退出登录")
        compose.await("退出当前账号？")
        compose.click("退出账号")
        compose.await("发送站内信验证码")
        // Logging out must also reach the server's logout endpoint, as the stub's log shows.
        assertTrue(portal.stub.log.any { it.contains("POST /api/portal/auth/logout") })
        // generateSequence drains the stopped-service queue until it returns null, and
        // GameTurnService must be among the stopped services.
        val stopped = generateSequence { shadowOf(compose.activity.application).nextStoppedService }
        assertTrue(stopped.any { it.component?.className == de.brasatra.hdsky.GameTurnService::class.java.name })
    }

    private fun telegramLoginRejectedThenConfirmed() {
        fun start(): String {
            compose.await("Telegram 登录")
            compose.tap("Telegram 登录")
            compose.await("打开 Telegram")
            var opened = Intent()
            // startedActivity throws while no ACTION_VIEW intent has been started, so runCatching
            // lets until keep polling until one appears.
            until { runCatching { startedActivity(compose.activity.application) { it.action == Intent.ACTION_VIEW } }.onSuccess { opened = it }.isSuccess }
            assertTrue(opened.data.toString().startsWith("tg://"))
            return opened.data.toString().substringAfter("start=login_")
        }
        CoreTelegramRoutes.reject(portal.stub, start())
        val end = System.currentTimeMillis() + 20_000
        // The rejection is read from the view model's error instead of the screen, since the
        // overview notes that only the first snackbar can be read. The loop gives up after 20
        // seconds.
        while (viewModel().state.value.error != "Telegram 登录已被拒绝") {
            check(System.currentTimeMillis() < end) { "rejection not reported: ${viewModel().state.value.error}" }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // A rejected login must leave the app on the login screen.
        assertFalse(compose.shows(SHELL_TITLE))
        CoreTelegramRoutes.confirm(portal.stub, start(), 3101)
        compose.await(SHELL_TITLE)
        // Confirming with UID 3101 signs the app in as that account, not the original 3001.
        assertEquals(3101L, viewModel().state.value.account?.hdskyUid)
    }

    /**
     * ViewModelProvider on the activity returns the activity's own PortalViewModel instance, so
     * the test reads the same state the screens show.
     */
    private fun viewModel() = androidx.lifecycle.ViewModelProvider(compose.activity)[de.brasatra.hdsky.ui.PortalViewModel::class.java]

    /** The scanner app's answer to the scan intent the app started. */
    private fun answerScan(text: String) {
        // Waiting for idle first ensures the scan intent has already been started before the queue
        // is read.
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        val started = shadow.nextStartedActivityForResult
        assertEquals(TV_LOGIN_SCAN_ACTION, started.intent.action)
        // The result is delivered back to the same intent, carrying the scanned text under
        // SCAN_RESULT as a scanner app would.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(SCAN_RESULT, text))
        compose.waitForIdle()
    }
}

/** The next activity the app started that [matches], skipping others (e.g. a permission request). */
internal fun startedActivity(app: android.app.Application, matches: (Intent) -> Boolean): Intent {
    // Started intents are taken from the queue in order. Those that do not match are consumed and
    // lost, and an AssertionError is thrown once the queue is empty.
    val shadow = shadowOf(app)
    while (true) {
        val next = shadow.nextStartedActivity ?: throw AssertionError("no matching activity was started")
        if (matches(next)) return next
    }
}
