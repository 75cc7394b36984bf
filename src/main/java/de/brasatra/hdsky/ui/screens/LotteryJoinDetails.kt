/*
 * Shows a lottery's join keyword with a copy button, an entry for each group, and the optional
 * benefit for non-winners. Group links that pass a URI check become buttons that open through the
 * platform URI handler. Other groups show only a non-blank name. One failure flag, shared by all
 * group buttons, drives a single error line below the list.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import de.brasatra.hdsky.model.Lottery
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import java.net.URI

@Composable
internal fun LotteryJoinDetails(lottery: Lottery) {
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current
    // Keyed on joinKeyword, so the copied label resets when the keyword changes.
    // telegramOpenFailed has no key and carries over.
    var keywordCopied by remember(lottery.joinKeyword) { mutableStateOf(false) }
    var telegramOpenFailed by remember { mutableStateOf(false) }

    Text("报名口令：${lottery.joinKeyword}", color = HDSkyCyan)
    TextButton(onClick = {
        clipboard.setText(AnnotatedString(lottery.joinKeyword))
        keywordCopied = true
    }) {
        Text(if (keywordCopied) "已复制口令" else "复制口令")
    }

    lottery.groups.forEach { group ->
        // Only plain https links to t.me without credentials or port are offered as buttons.
        val safeTelegramUri = runCatching { URI(group.link) }.getOrNull()
        val canOpenTelegram = safeTelegramUri != null &&
            safeTelegramUri.scheme.equals("https", ignoreCase = true) &&
            safeTelegramUri.host.equals("t.me", ignoreCase = true) &&
            safeTelegramUri.userInfo == null &&
            safeTelegramUri.port == -1 &&
            !safeTelegramUri.path.isNullOrBlank()
        if (canOpenTelegram) {
            TextButton(onClick = {
                telegramOpenFailed = runCatching { uriHandler.openUri(group.link) }.isFailure
            }) {
                Text("加入 ${group.name.ifBlank { "Telegram 群" }}")
            }
        } else {
            if (group.name.isNotBlank()) {
                Text(group.name, color = HDSkyMuted)
            }
        }
    }
    if (telegramOpenFailed) {
        Text("无法打开 Telegram 入群链接", color = HDSkyMuted)
    }

    // Skipped entirely when benefit is null.
    lottery.benefit?.let { benefit ->
        Text("未中奖福利 · ${benefit.name}", color = HDSkyCyan)
        Text(
            "按报名顺序向前 ${benefit.count} 名未中奖者发放，${benefit.claimDays} 天内领取",
            color = HDSkyMuted,
        )
    }
}
