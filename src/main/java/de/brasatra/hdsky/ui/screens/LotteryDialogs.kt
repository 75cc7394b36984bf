/*
 * Compose dialogs for the lottery feature: a shared modal frame, a tabbed center that pages
 * through record lists, a detail view with action buttons behind a confirmation alert, and a panel
 * for claiming a winner's code. Every dialog reads LotteryStore.state and sends user actions back
 * through LotteryStore calls. The center keeps its own list, cursor and error state and reloads
 * the first page whenever the tab or the store's owner changes. In the detail dialog, a click
 * either opens the confirmation alert, which then calls LotteryStore.act, or goes straight to
 * retryPending when that exact action is already pending for this lottery.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.brasatra.hdsky.model.Lottery
import de.brasatra.hdsky.model.LotteryWinner
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.LotteryState
import de.brasatra.hdsky.model.lotteryText
import de.brasatra.hdsky.ui.LotteryStore
import de.brasatra.hdsky.ui.formatNumber
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Keyed by the action strings built in LotteryDetailDialog. A key missing here gives an empty
 * button label and an empty alert title, because both lookups fall back to "".
 */
val lotteryActionLabels = mapOf(
    "join" to "参与抽奖",
    "leave" to "退出报名",
    "draw" to "确认开奖",
    "cancel" to "取消抽奖并退款",
    "creatorDone" to "发奖完成",
    "received" to "收到",
)

@Composable
fun LotteryDialogFrame(
    title: String,
    close: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Screen height minus 64dp, with a floor of 200dp. For example, a 640dp screen gives 576dp,
    // and a 240dp screen gives 176dp, which is raised to 200dp.
    val maxHeight = (LocalConfiguration.current.screenHeightDp - 64).coerceAtLeast(200).dp
    // Turning off the platform width lets the Surface's own sizing apply: 96% of the width, capped
    // at 720dp.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .widthIn(max = 720.dp)
                .heightIn(max = maxHeight),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            content = {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = {
                    Row(verticalAlignment = Alignment.CenterVertically, content = {
                        Text(title, color = HDSkyText, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        TextButton(close, content = { Text("关闭", color = HDSkyMuted) })
                    })
                    content()
                })
            },
        )
    }
}

/**
 * Holds its tab, list, cursor, error and loading flag as local state, and fetches pages of records
 * from LotteryStore.records for every tab except "create". That tab shows the form browser
 * instead.
 */
@Composable
fun LotteryCenterDialog() {
    val state by LotteryStore.state.collectAsState()
    // Keyed on state.owner, so the tab and the list start fresh when the owner changes. The
    // cursor, error and loading flag are not keyed; the LaunchedEffect below resets the first two.
    var tab by remember(state.owner) { mutableStateOf("create") }
    var records by remember(state.owner) { mutableStateOf(emptyList<Lottery>()) }
    var cursor by remember { mutableLongStateOf(0) }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val currentTab = tab
    val currentOwner = state.owner

    // An append request is skipped while a load is running, so repeated "load more" taps make only
    // one call. A non-append load always runs.
    suspend fun load(append: Boolean) {
        if (loading && append) return
        val requestTab = tab
        loading = true
        try {
            // A fresh load asks for cursor 0. The second element of the returned pair becomes the
            // cursor for the next page.
            val result = LotteryStore.records(requestTab, if (append) cursor else 0)
            // Results for a tab the user has already left are dropped.
            if (tab == requestTab) {
                // distinctBy keeps the first occurrence, so a record already shown wins over a
                // duplicate from an overlapping page.
                records = if (append) (records + result.first).distinctBy { it.id } else result.first
                // A cursor above 0 shows the "加载更多" button. A cursor of 0 hides it.
                cursor = result.second
                error = ""
            }
        } catch (exception: kotlinx.coroutines.CancellationException) {
            throw exception
        } catch (exception: Exception) {
            if (tab == requestTab) error = exception.message.orEmpty()
        } finally {
            if (tab == requestTab) loading = false
        }
    }

    // Restarts whenever the tab or owner changes, which cancels the effect's previous run. It
    // clears the list, cursor and error, then loads the first page unless the tab is "create".
    LaunchedEffect(currentTab, currentOwner) {
        records = emptyList<Lottery>()
        cursor = 0L
        error = ""
        if (tab != "create") load(false)
    }
    LotteryDialogFrame("抽奖中心", close = LotteryStore::closeCenter) {
        // Shown while the store has an unconfirmed create request. Recovery is disabled while the
        // store is busy.
        if (state.createPending) {
            Text("上次发布结果待确认，保留原请求编号，不会重复托管。", color = HDSkyGold)
            TextButton(
                onClick = LotteryStore::recoverCreate,
                enabled = !state.busy,
                content = { Text("重试原发布", color = HDSkyCyan) },
            )
        }
        if (state.message.isNotBlank()) Text(state.message, color = HDSkyCyan)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // Each value is both the selected-tab key and the record type passed to
            // LotteryStore.records.
            listOf(
                "create" to "发布抽奖",
                "created" to "发布记录",
                "participated" to "参与记录",
                "won" to "中奖记录",
            ).forEach { (value, label) ->
                TextButton(
                    onClick = { tab = value },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(2.dp),
                    content = {
                        Text(
                            label,
                            color = if (tab == value) HDSkyCyan else HDSkyText,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                )
            }
        }
        if (tab == "create") {
            // weight with fill = false lets the form take only the space it needs, up to what the
            // frame's height cap leaves. It never goes below 280dp.
            LotteryFormBrowser(Modifier.fillMaxWidth().weight(1f, fill = false).heightIn(min = 280.dp))
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = {
                    if (loading) CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    if (error.isNotBlank()) {
                        Text(error, color = HDSkyMuted)
                        // Retry appends from the current cursor. After a failed first page the
                        // cursor is still 0, so this fetches the first page again. After a failed
                        // later page, it retries that same page.
                        TextButton({ scope.launch { load(true) } }, content = { Text("重试", color = HDSkyCyan) })
                    }
                    records.forEach { lottery ->
                        LotteryListItem(
                            value = lottery,
                            showId = true,
                            onClick = { LotteryStore.open(lottery.id) },
                        )
                    }
                    if (records.isEmpty() && !loading && error.isBlank()) Text("暂无记录", color = HDSkyMuted)
                    if (cursor > 0)
                        TextButton(
                            onClick = { scope.launch { load(true) } },
                            enabled = !loading,
                            content = { Text("加载更多", color = HDSkyCyan) },
                        )
                },
            )
        }
    }
}

/**
 * A value of 0 or below means unset. Any other value is formatted as wall-clock time in
 * Asia/Shanghai, with a new formatter built on each call.
 */
fun lotteryDate(ms: Long): String =
    if (ms <= 0) "未设置"
    else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date(ms))

/**
 * When stateOverride is given, it replaces the store state for display. Clicks still go through
 * LotteryStore, and the frame's close calls LotteryStore.dismiss.
 */
@Composable
fun LotteryDetailDialog(stateOverride: LotteryState? = null) {
    val storeState by LotteryStore.state.collectAsState()
    val state = stateOverride ?: storeState
    // Holds the action waiting for confirmation. null means no alert is shown.
    var confirm by remember { mutableStateOf<String?>(null) }
    LotteryDialogFrame("抽奖详情", close = LotteryStore::dismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val detail = state.detail
            // The spinner shows only before any detail has arrived, so a reload while a detail is
            // present keeps showing the old detail.
            if (detail == null && state.detailLoading) CircularProgressIndicator()
            if (state.error.isNotBlank()) {
                Text(state.error, color = HDSkyMuted)
                TextButton(LotteryStore::reloadDetail, content = { Text("重试", color = HDSkyCyan) })
            }
            if (detail != null) {
                LotteryPoster(detail.posterUrl, 240)
                Text(detail.title, color = HDSkyText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("#${detail.id} · ${detail.statusLabel} · 发布者：${detail.creatorName}", color = HDSkyMuted)
                if (detail.description.isNotBlank()) Text(detail.description, color = HDSkyText)
                detail.prizes.forEachIndexed { index, prize ->
                    Text("${index + 1}. ${prize.name} ×${prize.count}", color = HDSkyGold)
                    if (prize.amount > 0) Text("每份 ${formatNumber(prize.amount)} 银元", color = HDSkyText)
                    if (prize.instructions.isNotBlank()) Text(prize.instructions, color = HDSkyMuted)
                }
                Text(
                    "报名 ${detail.participantCount} 人 · 最低有效 ${detail.minimumCount} 人",
                    color = HDSkyText,
                )
                // The manual flag takes precedence. Otherwise a targetCount above 0 describes a
                // count-or-deadline draw, and 0 describes a time-only draw.
                Text(
                    if (detail.manual) "手动开奖"
                    else if (detail.targetCount > 0) "达到 ${detail.targetCount} 人或到达截止时间开奖" else "按时间开奖",
                    color = HDSkyText,
                )
                Text("截止：${lotteryDate(detail.deadlineMs)}（北京时间）", color = HDSkyMuted)
                if (detail.publishAtMs > 0) Text("发布：${lotteryDate(detail.publishAtMs)}", color = HDSkyMuted)
                // Only the policy "draw" shows the draw-anyway text. Any other value shows the
                // cancel-and-refund text.
                Text(
                    "人数不足：${if (detail.shortagePolicy == "draw") "照开，未分配银元退款" else "取消退款"} · 非银元领取期 ${detail.claimDays} 天",
                    color = HDSkyMuted,
                )
                if (detail.activeDays > 0)
                    Text("近 ${detail.activeDays} 天 TG 有效发言至少 ${detail.messages} 条", color = HDSkyMuted)
                if (detail.memberDays > 0)
                    Text("可核验入群时长至少 ${detail.memberDays} 天", color = HDSkyMuted)
                if (detail.allowListCount > 0)
                    Text("仅指定名单（${detail.allowListCount} 人）可参加", color = HDSkyMuted)
                // Join requirements are listed only while the status is "published".
                if (detail.status == "published") LotteryJoinDetails(detail)
                Text(if (detail.joined) "✓ 已报名" else "尚未报名", color = HDSkyCyan)
                if (detail.reason.isNotBlank()) Text(detail.reason, color = HDSkyMuted)
                if (detail.officialWinners.isNotEmpty()) Text("中奖名单", color = HDSkyText, fontWeight = FontWeight.Bold)
                detail.officialWinners.forEach { winner ->
                    Text(
                        "${if (winner.isSelf) "🎉 我 · " else ""}${winner.name} · ${winner.prizeName}${
                            if (winner.amount > 0) " · ${formatNumber(winner.amount)} 银元" else ""
                        }",
                        color = if (winner.isSelf) HDSkyGold else HDSkyText,
                    )
                    // Keying by the list name and winner id gives each claim panel its own
                    // remembered code and request id, even when list order changes. The same
                    // winner showing in both lists gets a separate panel with separate state.
                    if (winner.isSelf && winner.canClaimCode) key("winner", winner.id) { LotteryCodeClaim(detail.id, winner) }
                }
                if (detail.hasBenefit) {
                    Text("我的福利", color = HDSkyGold, fontWeight = FontWeight.Bold)
                    detail.myBenefits.forEach { winner ->
                        if (winner.canClaimCode) key("benefit", winner.id) { LotteryCodeClaim(detail.id, winner, "福利") }
                        else Text(winner.prizeName, color = HDSkyText)
                    }
                }
                // Actions are added in a fixed order from the detail flags. A pending action for
                // this lottery is appended if the flags no longer produce it, so its retry button
                // stays visible. For example, a pending "draw" with canDraw false ends up last in
                // the list.
                val actions = buildList {
                    if (detail.canJoin) add("join")
                    if (detail.canLeave) add("leave")
                    if (detail.canDraw) add("draw")
                    if (detail.canCancel) add("cancel")
                    if (detail.ended && detail.isCreator && !detail.creatorDone) add("creatorDone")
                    if (detail.ended && detail.isWinner && !detail.received) add("received")
                    state.pending?.takeIf { it.id == detail.id }?.let { if (it.action !in this) add(it.action) }
                }
                if (state.message.isNotBlank()) Text(state.message, color = HDSkyCyan)
                actions.forEach { action ->
                    val enabled = !state.busy && (state.pending == null || state.pending?.id == detail.id && state.pending?.action == action)
                    val label = if (state.pending?.id == detail.id && state.pending?.action == action) "重试原操作：${lotteryActionLabels[action]}" else (lotteryActionLabels[action] ?: "")
                    // Cancel is drawn as an outlined red button. Its click logic matches the other
                    // buttons.
                    if (action == "cancel") {
                        OutlinedButton(
                            onClick = {
                                val pending = state.pending
                                if (pending == null || pending.id != detail.id || pending.action != action) {
                                    // A new action clears the store error and asks for
                                    // confirmation first. The action that is already pending goes
                                    // to retryPending with no confirmation.
                                    LotteryStore.clearError()
                                    confirm = action
                                } else LotteryStore.retryPending()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = enabled,
                            border = BorderStroke(1.dp, Color(0xFFFF7777)),
                            content = { Text(label, color = Color(0xFFFF7777)) },
                        )
                    } else Button(
                        onClick = {
                            val pending = state.pending
                            if (pending == null || pending.id != detail.id || pending.action != action) {
                                LotteryStore.clearError()
                                confirm = action
                            } else LotteryStore.retryPending()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled,
                        colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                        content = { Text(label) },
                    )
                }
                if (state.busy) Text("正在提交…", color = HDSkyMuted)
                if (state.pending != null)
                    Text("结果待确认，请重试原操作；同一编号不会重复执行。", color = HDSkyGold)
            }
        }
    }
    // The alert exists only while confirm is non-null. Dismissing it just clears confirm.
    confirm?.let { action ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton(
                    {
                        // confirm is read and cleared before acting, so the alert closes on the
                        // same click. The action is sent for state.selected.
                        val requested = confirm
                        confirm = null
                        if (requested != null) LotteryStore.act(state.selected, requested)
                    },
                    enabled = !state.busy,
                    content = { Text("确认", color = HDSkyCyan) },
                )
            },
            dismissButton = {
                TextButton(
                    { confirm = null },
                    content = { Text("取消", color = HDSkyMuted) },
                )
            },
            title = { Text(lotteryActionLabels[action].orEmpty()) },
            text = {
                Text(
                    when (action) {
                        "cancel" -> "取消后按原资金来源退款。确认取消？"
                        "received", "creatorDone" -> "仅隐藏你自己的悬浮条目，个人记录仍保留。确认？"
                        "draw" -> "开奖后结果固定，不能撤回。确认开奖？"
                        "join" -> "确认参与本次抽奖？"
                        else -> "确认退出本次报名？"
                    },
                )
            },
        )
    }
}

/**
 * Shows a claim button until a code is received, then shows the code's instructions and a copy
 * button. The request id is remembered for the panel's lifetime, so every retry after a failure
 * sends the same id.
 */
@Composable
private fun LotteryCodeClaim(id: Long, winner: LotteryWinner, label: String = "奖品") {
    var prizeName by remember { mutableStateOf(winner.prizeName) }
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var instructions by remember { mutableStateOf("") }
    var claiming by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    val requestId = remember { UUID.randomUUID().toString() }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = HDSkyCyan.copy(alpha = 0.08f),
        content = {
            Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = {
                Text("我的$label · $prizeName", color = HDSkyGold)
                if (code.isBlank()) {
                    Button(
                        onClick = {
                            claiming = true
                            error = ""
                            scope.launch {
                                try {
                                    val payload = LotteryStore.claim(id, winner.id, requestId)
                                    // A blank code throws, and its message is shown as the error.
                                    // The code stays blank, so the claim button remains for a
                                    // retry.
                                    code = payload.lotteryText("code").ifBlank { throw IllegalStateException("领取结果无效，请重试") }
                                    // A blank prizeName in the payload keeps the name already
                                    // shown.
                                    prizeName = payload.lotteryText("prizeName").ifBlank { prizeName }
                                    instructions = payload.lotteryText("instructions")
                                } catch (exception: kotlinx.coroutines.CancellationException) {
                                    throw exception
                                } catch (exception: Exception) {
                                    error = exception.message.orEmpty()
                                }
                                // claiming is reset after both success and handled failure. A
                                // cancellation skips this line because the exception is rethrown.
                                claiming = false
                            }
                        },
                        enabled = !claiming,
                        content = { Text(if (claiming) "领取中…" else "领取并显示密钥") },
                    )
                } else {
                    if (instructions.isNotBlank()) Text(instructions, color = HDSkyMuted)
                    // After a copy, the button label switches to show the copied code.
                    OutlinedButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(code))
                            copied = true
                        },
                        content = { Text(if (copied) "已复制：$code" else "复制密钥") },
                    )
                    Text("已固定分配给你，再次领取仍显示同一码。", color = HDSkyMuted, fontSize = 11.sp)
                }
                if (error.isNotBlank()) Text(error, color = HDSkyMuted)
            })
        },
    )
}
