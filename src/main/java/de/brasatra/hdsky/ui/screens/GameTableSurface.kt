/*
 * Draws the felt table for several card game kinds and derives the text shown on each seat.
 * GameFeltTable chooses the table height and shape and decides which players sit at the table,
 * then passes all of that to GameFeltTableContent. PositionedSeat turns fractional positions into
 * clamped offsets and plays a short scale pulse keyed on animationToken. It then hands off to
 * TableSeat, which builds the name, status and stake labels. Helpers compute the operation and
 * hand labels for each kind, badge widths, avatar image sources and a self-first player order.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import de.brasatra.hdsky.data.TexasDisplayAction
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyTheme
import de.brasatra.hdsky.ui.formatNumber
import de.brasatra.hdsky.ui.readableGold
import kotlin.comparisons.minOf

@Composable
fun GameFeltTable(
    game: GameSnapshot,
    kind: GameKind,
    localAvatarPath: String?,
    animationToken: Long = 0L,
    texas: Boolean = false,
    texasAction: TexasDisplayAction? = null,
    centerCards: @Composable () -> Unit = {},
) {
    HDSkyTheme {
        // zhajinhuaLayout is true for TENHALF as well, so TENHALF gets the squared table shape and
        // a taller height, but its players are never split off into the child table.
        val zhajinhua = kind == GameKind.ZHAJINHUA
        val showhand = kind == GameKind.SHOWHAND
        val tenHalf = kind == GameKind.TENHALF
        val zhajinhuaLayout = zhajinhua || showhand || tenHalf
        // children and players split the list in two, so in ZHAJINHUA and SHOWHAND every player
        // appears exactly once, either at the table or in the child table below it.
        val children = if (zhajinhua || showhand) game.players.filter(::isZhajinhuaChildPlayer) else emptyList()
        val players = if (zhajinhua || showhand) game.players.filterNot(::isZhajinhuaChildPlayer) else game.players
        // tenHalf and showhand must be tested before zhajinhuaLayout, because zhajinhuaLayout is
        // also true for both and would otherwise give them 430.dp.
        val tableHeight = when {
            tenHalf -> 520.dp
            showhand -> 470.dp
            zhajinhuaLayout -> 430.dp
            else -> 390.dp
        }
        // RoundedCornerShape(50) means 50 percent corners, which gives the non-square kinds a
        // pill-shaped table.
        val tableShape = if (zhajinhuaLayout) RoundedCornerShape(30.dp) else RoundedCornerShape(50)
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BoxWithConstraints(Modifier.fillMaxWidth().height(tableHeight)) {
                GameFeltTableContent(
                    tenhalfTable = tenHalf,
                    showhandTable = showhand,
                    squareTable = zhajinhuaLayout,
                    tableShape = tableShape,
                    tablePlayers = players,
                    kind = kind,
                    zhaTable = zhajinhua,
                    game = game,
                    localAvatarPath = localAvatarPath,
                    animationToken = animationToken,
                    texas = texas,
                    centerCards = centerCards,
                    texasAction = texasAction,
                )
            }
            // The child table is only added when someone is out, so the column gets no empty
            // strip.
            if ((zhajinhua || showhand) && children.isNotEmpty()) ZhajinhuaChildTable(children, Modifier.fillMaxWidth().padding(top = 12.dp))
        }
    }
}

/**
 * The localized fold text matches as a substring, while the English "fold" and "folded" must match
 * the whole status, ignoring case.
 */
fun isZhajinhuaChildPlayer(player: GamePlayer): Boolean =
    player.folded || !player.alive || player.status.contains("弃牌") || player.status.equals("fold", true) || player.status.equals("folded", true)

@Composable
internal fun PositionedSeat(
    player: GamePlayer,
    kind: GameKind,
    localAvatarPath: String?,
    seatWidth: Dp,
    xFraction: Float,
    yFraction: Float,
    containerWidth: Dp,
    containerHeight: Dp,
    dealer: Boolean,
    animationToken: Long,
    handLabel: String,
    operationLabel: String,
    seatScale: Float = 1f,
    texas: Boolean = false,
) {
    // The Animatable starts at 1, so seats render unscaled until a positive token arrives.
    val motion = remember { Animatable(1f) }
    // The effect restarts whenever animationToken changes. A positive token snaps the scale to 0.9
    // and eases it back to 1 over 320 ms, while a token of 0 leaves the seat still.
    LaunchedEffect(animationToken) { if (animationToken > 0L) { motion.snapTo(0.9f); motion.animateTo(1f, tween(320)) } }
    val visualWidth = seatWidth * seatScale
    // Clamping uses the scaled width so the visible seat stays inside the table. With container
    // 360, seat 100, scale 1.2 and x 0.05, the visual width is 120 and the raw left is 18 − 60 =
    // −42, which is clamped to 4.
    val left = clampedSeatLeft(containerWidth, visualWidth, xFraction)
    // The badge limit uses the unscaled seat width but the clamped left of the scaled seat.
    val maxOperationWidth = operationBadgeMaxWidth(containerWidth, seatWidth, left, kind == GameKind.ZHAJINHUA)
    val compact = seatWidth < 100.dp
    val playing = animationToken > 0L
    // The layout box stays seatWidth wide and is shifted by half the extra visual width. Because
    // graphicsLayer scales around the centre, the scaled seat then lands on the clamped span. The
    // bubble offset aims a bubble about 120 dp wide at the seat centre, keeps it between 4 dp and
    // the container width minus 124 dp, and stores it relative to left.
    TableSeat(
        player, kind, localAvatarPath, dealer, compact, playing, handLabel, operationLabel, maxOperationWidth,
        modifier = Modifier
            .offset(x = left + (visualWidth - seatWidth) / 2, y = containerHeight * yFraction - (42.dp * seatScale))
            .width(seatWidth)
            .graphicsLayer { scaleX = motion.value * seatScale; scaleY = motion.value * seatScale },
        texas = texas,
        bubbleOffset = ((left + visualWidth / 2 - 60.dp).coerceIn(4.dp, (containerWidth - 124.dp).coerceAtLeast(4.dp)) - left),
        bubblePointsLeft = xFraction <= 0.5f,
    )
}

/**
 * The seat is centred on the fraction and kept a margin away from both edges. coerceAtLeast stops
 * the upper bound falling below the lower one when the seat is wider than the container, which
 * would make coerceIn throw. Example: container 300, seat 80, fraction 1 gives left 260, clamped
 * to 216.
 */
fun clampedSeatLeft(containerWidth: Dp, seatWidth: Dp, centerFraction: Float, margin: Dp = 4.dp): Dp {
    val left = containerWidth * centerFraction - seatWidth / 2
    return left.coerceIn(margin, (containerWidth - seatWidth - margin).coerceAtLeast(margin))
}

@Composable
private fun TableSeat(
    player: GamePlayer,
    kind: GameKind,
    localAvatarPath: String?,
    dealer: Boolean,
    crowded: Boolean,
    animate: Boolean,
    handLabel: String,
    operationLabel: String,
    operationWidth: Dp,
    modifier: Modifier,
    texas: Boolean = false,
    bubbleOffset: Dp = 0.dp,
    bubblePointsLeft: Boolean = true,
) {
    // A seat is inactive when the player is not alive, has folded or is bust.
    val inactive = !(player.alive && !player.folded && !player.bust)
    val color = gameSeatColor(inactive, player.isCurrent || dealer)
    // The order of the checks sets priority: a grey border for inactive seats wins over gold for
    // the current player or dealer, which wins over the self and other cyan tints.
    val border = when { inactive -> Color(0xFF5C686D); player.isCurrent || dealer -> readableGold(); player.isSelf -> HDSkyCyan; else -> HDSkyCyan.copy(.65f) }
    // Fold is checked before bust. ZHAJINHUA shows no status line here, and other kinds fall back
    // to a waiting text when the status is blank.
    val status = when {
        player.folded -> if (kind == GameKind.TENHALF) "已认输" else "已弃牌"
        player.bust -> "爆牌"
        kind == GameKind.ZHAJINHUA -> ""
        else -> player.status.ifBlank { "等待操作" }
    }
    val info = if (kind == GameKind.TENHALF && player.total.isNotBlank()) "${player.total} 点" else ""
    // The status is only appended when it differs from the points text. With total "8" and a
    // non-blank status, the result is the points text, " · ", then the status.
    val infoLine = if (info.isNotBlank()) info + (if (status != info) " · $status" else "") else status
    val stakeLabel = if (kind == GameKind.SHOWHAND) "投入" else "筹码"
    // Crowded non-dealer seats replace the points line with the stake and the status.
    val compactInfo = if (crowded && !dealer) "$stakeLabel ${formatNumber(player.bet)} · $status" else infoLine
    val playerName = if (kind == GameKind.ZHAJINHUA && !dealer) zhajinhuaPlayerLabel(player) else player.name
    BoxWithConstraints(modifier) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.fillMaxWidth().height(if (kind == GameKind.TENHALF) 38.dp else 36.dp), contentAlignment = Alignment.BottomCenter) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The card cap passed to PlayingCardHand is 2 for Texas, 5 for TENHALF and 3
                    // otherwise, while SHOWHAND seats draw their own card row.
                    if (kind == GameKind.SHOWHAND) ShowhandSeatCards(player, this@BoxWithConstraints.maxWidth) else PlayingCardHand(player.cards, player.cardCount, PlayingCardSize.MINI, animate, if (texas) 2 else if (kind == GameKind.TENHALF || kind == GameKind.SHOWHAND) 5 else 3, kind == GameKind.SHOWHAND && player.cards.size > 1, !(dealer && player.cards.isEmpty() && player.cardCount <= 0))
                    if (handLabel.isNotBlank() && kind != GameKind.TENHALF) HandTypeBadge(handLabel)
                }
            }
            Box(Modifier.fillMaxWidth().height(54.dp), contentAlignment = Alignment.TopStart) {
                // Inactive seats are drawn at 52 percent opacity, and the current player gets a
                // deeper shadow.
                Surface(Modifier.fillMaxSize().alpha(if (inactive) .52f else 1f), RoundedCornerShape(14.dp), color, border = BorderStroke(1.dp, border), shadowElevation = if (player.isCurrent) 8.dp else 3.dp) {
                    TableSeatContent(
                        seatWidth = this@BoxWithConstraints.maxWidth,
                        texas = texas,
                        crowded = crowded,
                        player = player,
                        dealer = dealer,
                        localAvatarPath = localAvatarPath,
                        kind = kind,
                        playerName = playerName,
                        amountLabel = stakeLabel,
                        totalLabel = info,
                        stateLabel = status,
                        compactStatus = compactInfo,
                    )
                }
            }
            if (!texas && operationLabel.isNotBlank()) OperationBadge(operationLabel, operationWidth, kind == GameKind.ZHAJINHUA)
        }
        // In Texas the operation text appears as a speech bubble instead of the badge. Its width
        // is the edge returned by texasSpeechEdge minus the bubble offset.
        if (texas) TexasSeatSpeech(operationLabel, bubbleOffset, texasSpeechEdge(maxWidth, bubblePointsLeft) - bubbleOffset)
    }
}

@Composable
private fun HandTypeBadge(label: String) {
    // Labels containing the bust text turn the badge red instead of gold.
    val danger = label.contains("爆牌")
    val color = if (danger) Color(0xFFFF8D93) else readableGold()
    Surface(shape = RoundedCornerShape(999.dp), color = HDSkyPanel, border = BorderStroke(1.dp, color.copy(alpha = .58f))) { Text(label, modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp), color = color, fontSize = 8.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1) }
}

fun zhajinhuaPlayerLabel(player: GamePlayer): String = "${if (player.seen) "👀" else "🙈"} ${player.name}"
/**
 * Waiting and seen states give no label, the sign-up text is normalised, and the three fold or
 * sign-up texts pass through unchanged. Everything else must match the stake pattern or the result
 * is blank.
 */
internal fun zhajinhuaOperationLabel(player: GamePlayer): String {
    val status = player.status.trim()
    if (status.isBlank() || status == "等待操作" || status == "未看牌" || status == "已看牌") return ""
    if (status == "报名") return "已报名"
    if (status == "弃牌" || status == "已报名" || status == "超时弃牌") return status
    // Turns "+<amount> <action>" into "<action> +<amount>"
    val watch = Regex("^\\+([0-9][0-9,]*)\\s+(.+)$").find(status) ?: return ""
    // Commas are stripped before parsing, so "+1,200 call" gives stake 1200 and the label "call +"
    // followed by the formatted 1200. A number too large for a Long gives an empty label.
    val stake = watch.groupValues[1].replace(",", "").toLongOrNull() ?: return ""
    val action = watch.groupValues[2].trim().ifBlank { return "" }
    return "$action +${formatNumber(stake)}"
}
fun showhandOperationLabel(player: GamePlayer): String = zhajinhuaOperationLabel(player)
/**
 * symmetricWidth is twice the distance from the seat centre to the nearer edge, minus 4 dp each
 * side, so a centred badge stays inside the table. Example: container 360, left 4, seat 100 gives
 * centre 54 and width 100. Without expansion the result is min(80, 96, 100) = 80.
 */
fun operationBadgeMaxWidth(containerWidth: Dp, seatWidth: Dp, seatLeft: Dp, expandToSeat: Boolean = false): Dp {
    val seatCenter = seatLeft + seatWidth / 2
    val symmetricWidth = minOf(seatCenter - 4.dp, containerWidth - seatCenter - 4.dp) * 2
    // Both branches keep at least 28 dp, but the expanding branch can still be narrower when the
    // seat itself is narrower.
    return if (expandToSeat) minOf(seatWidth, symmetricWidth.coerceAtLeast(28.dp)) else minOf(80.dp, (seatWidth - 4.dp).coerceAtLeast(28.dp), symmetricWidth.coerceAtLeast(28.dp))
}
/**
 * ZHAJINHUA labels only the local player once seen, and SHOWHAND never shows a label. Other kinds
 * show the hidden-card count, or else join the points text with the first keyword found in the
 * status, for example the points and the bust text joined by " · ".
 */
internal fun seatHandLabel(player: GamePlayer, kind: GameKind, game: GameSnapshot): String = when {
    kind == GameKind.ZHAJINHUA -> if (player.isSelf && game.selfSeen) game.handStatus.ifBlank { "已看牌" } else ""
    kind == GameKind.SHOWHAND -> ""
    else -> {
        val hiddenCount = maxOf(player.cardCount, player.cards.size)
        if (player.handHidden && hiddenCount > 0) "暗牌 ×$hiddenCount"
        else listOfNotNull(player.total.takeIf { it.isNotBlank() }?.let { "$it 点" }, listOf("5 小", "十点半", "爆牌").firstOrNull { player.status.contains(it) }).joinToString(" · ")
    }
}
/**
 * The image is used when the source is non-blank. Otherwise the label's first character is shown,
 * or a fixed fallback glyph when the label is empty.
 */
@Composable internal fun TableAvatar(label: String, imagePath: String, dealer: Boolean, size: Dp = 28.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(if (dealer) Color(0xFF765F30) else Color(0xFF0E6072)), contentAlignment = Alignment.Center) {
        val model = avatarModel(imagePath)
        if (model.isNotBlank()) AsyncImage(model = model, contentDescription = "用户头像", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(label.firstOrNull()?.toString() ?: "玩", color = if (dealer) readableGold() else HDSkyCyan, fontSize = if (size < 24.dp) 8.sp else 11.sp, fontWeight = FontWeight.Bold)
    }
}
/**
 * Moves the local player to the front and keeps the others in their order, so [A, B, S, C] becomes
 * [S, A, B, C]. No self, or self already first, returns the same list.
 */
internal fun List<GamePlayer>.rotateSelfFirst(): List<GamePlayer> {
    val index = indexOfFirst { it.isSelf }
    return if (index <= 0) this else listOf(this[index]) + take(index) + drop(index + 1)
}
/**
 * http, https and file paths pass through unchanged, paths starting with /api/ get a fixed host
 * prefix, and anything else is returned as given.
 */
private fun avatarModel(path: String): String = if (path.startsWith("http://", true) || path.startsWith("https://", true) || path.startsWith("file://", true)) path else if (path.startsWith("/api/", true)) "https://portal.example".trimEnd('/') + path else path
