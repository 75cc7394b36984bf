/*
 * Renders single playing cards and overlapping, fanned hands of them in Compose. PlayingCardHand
 * shows the real cards, or face-down placeholders when none are known. It sizes its box with
 * playingCardHandWidth or splitPlayingCardHandWidth and places each card with cardOffset, so the
 * width and the offsets must follow the same arithmetic. Each card goes through
 * AnimatedPlayingCard, which tilts it and plays a deal-in animation. PlayingCard then draws either
 * CardFace or CardBack.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import de.brasatra.hdsky.model.GameCard
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyGold

/**
 * This is how much each card is covered by the next one in a hand. The rest of the width,
 * cardStep, is the horizontal distance between neighbouring card origins.
 */
private val PlayingCardSize.cardOverlap: Dp
    get() = when (this) {
        PlayingCardSize.MINI -> 7.dp
        PlayingCardSize.TABLE -> 11.dp
        PlayingCardSize.HERO -> 13.dp
    }

private val PlayingCardSize.cardStep: Dp
    get() = width - cardOverlap

/**
 * The width is one full card plus one step per additional card, so three HERO cards of width w
 * span w + 2(w − 13.dp). Negative counts are treated as zero and yield 0.dp.
 */
fun playingCardHandWidth(size: PlayingCardSize, cardCount: Int): Dp {
    val visibleCount = cardCount.coerceAtLeast(0)
    if (visibleCount == 0) return 0.dp
    return size.width + (size.cardStep * (visibleCount - 1))
}

@Composable
fun PlayingCardHand(
    cards: List<GameCard>,
    hiddenCount: Int = 0,
    size: PlayingCardSize = PlayingCardSize.HERO,
    animate: Boolean = false,
    maxCards: Int = 5,
    showHoleDivider: Boolean = false,
    showEmptyLabel: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Cards beyond maxCards are dropped without notice.
    val visibleCards = cards.take(maxCards)
    // Hidden placeholders are only drawn when no real cards are known.
    val hiddenCards = if (visibleCards.isEmpty()) hiddenCount.coerceIn(0, maxCards) else 0
    // hiddenCards is already zero whenever real cards exist, so displayCount counts only one kind
    // of card.
    val displayCount = if (visibleCards.isNotEmpty()) visibleCards.size else hiddenCards
    // A split hand separates the first card from the rest by a 6.dp gap with a dashed divider. It
    // needs at least two real cards and never applies to placeholders.
    val splitHand = showHoleDivider && visibleCards.isNotEmpty() && displayCount > 1
    val handGap = if (splitHand) 6.dp else 0.dp
    val dividerColor = HDSkyGold.copy(alpha = 0.78f)
    // With nothing to draw, the hand shows a centered label, or no content at all when
    // showEmptyLabel is off.
    if (displayCount == 0) {
        if (showEmptyLabel) Box(modifier, contentAlignment = Alignment.Center) {
            Text("\u7b49\u5f85\u53d1\u724c", color = Color(0xFF8EABB8), fontSize = 10.sp)
        }
        return
    }
    Box(
        modifier.width(if (splitHand) splitPlayingCardHandWidth(size, displayCount, handGap) else playingCardHandWidth(size, displayCount)).height(size.height),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Face-down state comes from each card's faceUp flag. count is the visible total, so the
        // tilt centres on the hand.
        visibleCards.forEachIndexed { index, card ->
            AnimatedPlayingCard(
                card = card,
                faceDown = !card.faceUp,
                size = size,
                index = index,
                count = visibleCards.size,
                animate = animate,
                xOffset = cardOffset(size, index, splitHand, handGap),
            )
        }
        // Placeholders have no card data and are always face down. They use the unsplit offsets,
        // which match the unsplit width chosen above.
        repeat(hiddenCards) { index ->
            AnimatedPlayingCard(null, true, size, index, hiddenCards, animate, size.cardStep * index)
        }
        // The divider sits in the middle of the gap, at x = width + gap/2, and is inset 3.dp at
        // the top and bottom.
        if (splitHand) {
            Canvas(
                Modifier
                    .offset(x = size.width + handGap / 2f, y = 3.dp)
                    .width(1.dp)
                    .height(size.height - 6.dp),
            ) {
                drawLine(
                    color = dividerColor,
                    start = Offset(0f, 0f),
                    end = Offset(0f, this.size.height),
                    strokeWidth = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 3.dp.toPx()), 0f),
                )
            }
        }
    }
}

/**
 * The width is the first card, the gap, one full card, and one step for each card after the
 * second. For three cards of width w with a 6.dp gap, that is w + 6.dp + w + (w − overlap).
 */
private fun splitPlayingCardHandWidth(size: PlayingCardSize, count: Int, gap: Dp): Dp {
    if (count <= 0) return 0.dp
    if (count == 1) return size.width
    return size.width + gap + size.width + (size.cardStep * (count - 2))
}

/**
 * In a split hand, index 0 stays at 0, index 1 starts at width + gap, and index 2 sits one step
 * further. Otherwise each card sits one step right of the previous one.
 */
private fun cardOffset(size: PlayingCardSize, index: Int, splitHand: Boolean, gap: Dp): Dp = if (splitHand && index != 0) {
    size.width + gap + (size.cardStep * (index - 1))
} else {
    size.cardStep * index
}

@Composable
private fun AnimatedPlayingCard(card: GameCard?, faceDown: Boolean, size: PlayingCardSize, index: Int, count: Int, animate: Boolean, xOffset: Dp) {
    // The value is keyed on card id and face-down state, so a new card or a flip gets a fresh
    // value, starting at 0 when animating.
    val deal = remember(card?.id, faceDown) { Animatable(if (animate) 0f else 1f) }
    // Without animation the card snaps fully visible. Otherwise it restarts from 0, and later
    // cards take longer, which staggers the deal: index 2 runs 320 + 140 = 460 ms.
    LaunchedEffect(card?.id, faceDown, animate) {
        if (!animate) {
            deal.snapTo(1f)
            return@LaunchedEffect
        }
        deal.snapTo(0f)
        deal.animateTo(1f, tween(durationMillis = 320 + index * 70))
    }
    PlayingCard(
        card = card,
        faceDown = faceDown,
        size = size,
        modifier = Modifier
            .offset(x = xOffset)
            .rotate((index - (count - 1) / 2f) * if (size == PlayingCardSize.HERO) 4f else 2f)
            .graphicsLayer {
                // At deal 0 the card is transparent, shifted 70 px up and 45 px left, and scaled
                // to 78%. At 1 it is opaque, in place and at full size.
                alpha = deal.value
                translationY = (1f - deal.value) * -70f
                translationX = (1f - deal.value) * -45f
                scaleX = 0.78f + deal.value * 0.22f
                scaleY = 0.78f + deal.value * 0.22f
            },
    )
}

@Composable
fun PlayingCard(card: GameCard?, faceDown: Boolean, size: PlayingCardSize, modifier: Modifier = Modifier) {
    // The ink is red when the card's colour is "red" or its suit is heart or diamond. A null card
    // gets the dark ink.
    val ink = if (card?.color == "red" || card?.suit == "heart" || card?.suit == "diamond") Color(0xFFC73950) else Color(0xFF17232B)
    Surface(
        modifier = modifier.size(size.width, size.height),
        shape = RoundedCornerShape(size.corner),
        color = if (faceDown) Color(0xFF0B3346) else Color(0xFFFFFDF7),
        tonalElevation = 0.dp,
        shadowElevation = if (size == PlayingCardSize.MINI) 2.dp else 6.dp,
        border = BorderStroke(1.dp, if (faceDown) HDSkyCyan.copy(alpha = 0.62f) else Color(0xFFCCD0CB)),
    ) {
        if (faceDown) CardBack(size) else CardFace(card, ink, size)
    }
}

@Composable
private fun CardFace(card: GameCard?, ink: Color, size: PlayingCardSize) {
    // These are the font sizes for the corner rank and the central suit symbol.
    val rank = when (size) {
        PlayingCardSize.MINI -> 7.sp
        PlayingCardSize.TABLE -> 12.sp
        PlayingCardSize.HERO -> 15.sp
    }
    val suit = when (size) {
        PlayingCardSize.MINI -> 13.sp
        PlayingCardSize.TABLE -> 23.sp
        PlayingCardSize.HERO -> 31.sp
    }
    // Missing card fields render as empty text, so a null card shows a blank face.
    Box(Modifier.fillMaxSize().padding(if (size == PlayingCardSize.MINI) 2.dp else 4.dp), contentAlignment = Alignment.TopStart) {
        Column(Modifier.align(Alignment.TopStart), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(card?.rank.orEmpty(), color = ink, fontSize = rank, fontFamily = FontFamily.Serif, fontWeight = FontWeight.ExtraBold)
            // MINI cards show only the rank in the corner.
            if (size != PlayingCardSize.MINI) Text(card?.symbol.orEmpty(), color = ink, fontSize = rank)
        }
        Text(card?.symbol.orEmpty(), modifier = Modifier.align(Alignment.Center), color = ink, fontSize = suit)
        // Only HERO cards get a second corner index, turned 180° into the bottom-right corner.
        if (size == PlayingCardSize.HERO) Column(
            Modifier.align(Alignment.BottomEnd).rotate(180f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(card?.rank.orEmpty(), color = ink, fontSize = rank, fontFamily = FontFamily.Serif, fontWeight = FontWeight.ExtraBold)
            Text(card?.symbol.orEmpty(), color = ink, fontSize = rank)
        }
    }
}

@Composable
private fun CardBack(size: PlayingCardSize) {
    // The back is a coloured panel inset from the card edge, holding a gold-bordered frame with a
    // centered letter.
    Box(
        Modifier.fillMaxSize().padding(if (size == PlayingCardSize.MINI) 3.dp else 5.dp).background(Color(0xFF0F4559), RoundedCornerShape(size.corner)),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = RoundedCornerShape(size.corner),
            color = Color.Transparent,
            border = BorderStroke(1.dp, HDSkyGold.copy(alpha = 0.62f)),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("H", color = HDSkyGold, fontSize = if (size == PlayingCardSize.MINI) 8.sp else 15.sp, fontFamily = FontFamily.Serif, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
