/*
 * Turns Texas hold'em actions into short button labels and lays them out as a grid of equal-width
 * buttons. texasActionLabel maps five known action keys to a short word plus an amount;
 * TexasActionButtons measures its own width, splits the actions into rows and passes the tapped
 * action to submit, with every button sharing the enabled flag.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.GameAction
import de.brasatra.hdsky.ui.formatNumber

import kotlin.ranges.coerceIn

/**
 * 把 [de.brasatra.hdsky.model.GameAction] 的 label 变成按钮文字。
 * 优先用结构化的 [GameAction.amount] 拼成「加注 10」「全下 1000」。
 * 其它 key 直接返回原 label。
 */
internal fun texasActionLabel(action: GameAction): String {
    // Any other key returns its raw label here, so only these five keys get an amount appended.
    val short = when (action.key) {
        "raise:min" -> "加注"
        "raise:pot" -> "满池"
        "raise:half" -> "半池"
        "allin" -> "全下"
        "call" -> "跟注"
        else -> return action.label
    }
    // 1) 结构化 amount（仅取正数）
    val amount = action.amount?.takeIf { it > 0 }
    // 2) 兜底：只在 amount 缺失时从 label 里取最后一个数字
    val resolved = amount ?: run {
        // Taking the last digit run means a label like "Raise 2 to 1,000" yields 1,000.
        val digits = Regex("""[0-9][0-9,]*""").findAll(action.label).lastOrNull()
        // Commas are stripped before parsing; a number too large for Long gives null, so only the
        // short word is shown.
        digits?.value?.replace(",", "")?.toLongOrNull()
    }
    return if (resolved != null) "$short ${formatNumber(resolved)}" else short
}

/**
 * 德州底池/操作按钮网格：按给定可用宽度（而非整个屏幕宽度）决定每行放几个，
 * 不满的行由 weight 占位补齐，使按钮同宽。
 */
@Composable
fun TexasActionButtons(
  actions: List<GameAction>,
  enabled: Boolean,
  submit: (GameAction) -> Unit,
) {
  BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
    // Example: 360dp wide gives 360/110 = 3.27, so 3 per row; under 110dp still 1, and the count
    // is capped at 5 from 550dp up.
    val maxBtnW = 110.dp
    // 按可用宽度算每行能放几个：宽度/单个按钮目标宽度，夹到 1..5
    val perRow = (maxWidth.value / maxBtnW.value).toInt().coerceIn(1, 5)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // chunked leaves a shorter last row: 7 actions at 3 per row give rows of 3, 3 and 1. An
      // empty list draws no rows.
      actions.chunked(perRow).forEach { row ->
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          row.forEach { action ->
            Button(
              onClick = { submit(action) },
              modifier = Modifier.weight(1f),
              enabled = enabled,
              contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
            ) {
              Text(texasActionLabel(action), fontSize = 12.sp, maxLines = 2)
            }
          }
          // 若本行不满，用 weight 的占位补齐
          repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
        }
      }
    }
  }
}
