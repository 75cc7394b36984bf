/*
 * Exercises PortalViewModel's wallet and session handling and UnifiedAvatarController against
 * PortalStub, with user 3001 already signed in by the rule. Tests call view-model actions and then
 * poll its state with a local await that idles the main looper, so results from background work
 * are seen. Suspend loaders are called directly under runBlocking. Ledgers and edit conflicts are
 * set up by changing the stub's accounts directly.
 */
package de.brasatra.hdsky.core

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.model.WalletLedgerFilter
import de.brasatra.hdsky.stubs.CoreAccountRoutes
import de.brasatra.hdsky.ui.PortalViewModel
import de.brasatra.hdsky.ui.UnifiedAvatarController
import de.brasatra.hdsky.ui.avatarCropPng
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Wallet rules and the avatar editor's controller, through the app's view model / controller against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreWalletAvatarTest {
    @get:Rule
    val portal = CorePortalRule(uid = 3001)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Idles the main looper before each check and returns the first matching state. On timeout it
     * throws an AssertionError that includes the last state, which helps when reading a failure.
     */
    private fun PortalViewModel.await(timeoutMs: Long = 10_000, condition: (PortalUiState) -> Boolean): PortalUiState {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition(state.value)) return state.value
            Thread.sleep(10)
        }
        throw AssertionError("state not reached: ${state.value}")
    }

    @Test
    fun exchangeAndTransferRulesPreviewConfirmAndLedgerPages() {
        val vm = PortalViewModel(app)
        vm.await { it.authenticated }
        vm.submitExchange("yin", "1.5")
        // Input checks set the error synchronously, so no await is needed. A fractional amount
        // such as 1.5 is refused.
        assertEquals("请输入有效的兑换数量", vm.state.value.error)
        vm.previewTransfer("abc", "300")
        assertEquals("请输入有效的收款 UID", vm.state.value.error)
        vm.previewTransfer("3002", "99")
        // 99 is one below the transfer minimum of 100 that this error states.
        assertEquals("转赠金额最低 100 银元", vm.state.value.error)
        // Over the stand-in's daily exchange limit: the server sends only the code, the app its own text.
        vm.submitExchange("yin", "1000001")
        // This error comes back from the server, so it needs await, unlike the local checks above.
        vm.await { it.error == "今日兑换额度已用完，请在北京时间明日 0 点后再试。" }

        vm.previewTransfer("3002", "300")
        val preview = vm.await { it.transferPreview != null }.transferPreview!!
        assertEquals("hdsky_3002", preview.recipientName)
        // The recipient ends at 10,300 after receiving 300, so accounts start at 10,000, and the
        // sender keeps 10,000 − 300 = 9,700.
        assertEquals(9_700L, preview.balanceAfter)
        vm.confirmTransfer()
        vm.await { it.message == "已向 hdsky_3002 转赠 300 银元" && it.transferPreview == null }
        assertEquals(9_700L, vm.state.value.wallet.balance)
        assertEquals(300L, vm.state.value.todayInfo.expense)
        assertEquals(10_300L, portal.stub.accountForUid(3002).balance)

        // 34 credits plus the earlier transfer make 35 ledger rows: a first page of 30, then 5
        // with no further cursor.
        repeat(34) { portal.account.credit(1, "测试流水 $it") }
        val first = runBlocking { vm.loadWalletLedger(WalletLedgerFilter.ALL, null) }
        assertEquals(30, first.rows.size)
        val second = runBlocking { vm.loadWalletLedger(WalletLedgerFilter.ALL, first.nextCursor) }
        assertEquals(5, second.rows.size)
        assertNull(second.nextCursor)
        val expense = runBlocking { vm.loadWalletLedger(WalletLedgerFilter.EXPENSE, null) }
        // Only the transfer is an expense; the 34 credits are left out by the EXPENSE filter.
        assertEquals(listOf(-300L), expense.rows.map { it.amount })
    }

    @Test
    fun serverSessionLossResetsToLogin() {
        val vm = PortalViewModel(app)
        vm.await { it.authenticated }
        // Another client of the same session signs out on the server.
        runBlocking { PortalApi(app).logout() }
        // Any authenticated request would do; refreshWallet is the one that triggers the reset to
        // login.
        vm.refreshWallet()
        val state = vm.await { !it.authenticated }
        assertEquals("登录状态已失效，请重新验证 HDSky UID", state.error)
    }

    @Test
    fun avatarPresetSaveConflictAndCroppedUpload() {
        val account = portal.account
        val controller = UnifiedAvatarController(app, account.id)
        runBlocking { controller.open() }
        assertEquals(3, controller.choices.size)
        assertNotNull(controller.path)
        assertTrue(runBlocking { controller.save(controller.choices[1], null) })
        // The second of the three presets is saved as preset-2.
        assertEquals("preset-2", controller.state?.avatarId)

        // Another device changes the avatar meanwhile: the save is refused and the current one reloaded.
        val source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
        val png = avatarCropPng(source, 2f, 0.5f, 0f)
        // Raising the server's revision makes the controller's next save stale.
        CoreAccountRoutes.avatar(account).revision += 1
        assertFalse(runBlocking { controller.save(null, png) })
        assertEquals("头像已在其他设备修改，已刷新。请确认后再次保存。", controller.error)
        // The refused save reloaded the current avatar, so the same PNG saves on the second try.
        assertTrue(runBlocking { controller.save(null, png) })
        assertEquals("upload", controller.state?.source)
        val shown = File(controller.path!!).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The stored avatar is 512 by 512, whatever the 300 by 200 source's size.
        assertEquals(512, shown.width)
        assertEquals(512, shown.height)
    }
}
