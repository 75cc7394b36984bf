/*
 * Checks the pure helpers behind the game screens: labels, start-amount checks, scratch countdowns
 * and costs, wheel angles, card layout, swipe coverage and dice bet lines. Each test calls them
 * directly with hand-built model values, so no view model, looper or server is involved.
 */
package de.brasatra.hdsky.games

import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceBetLine
import de.brasatra.hdsky.model.DiceForumUiState
import de.brasatra.hdsky.model.GameAction
import de.brasatra.hdsky.model.GameCard
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.ScratchCard
import de.brasatra.hdsky.model.ScratchCell
import de.brasatra.hdsky.model.diceBetLines
import de.brasatra.hdsky.model.scratchRemainingSeconds
import de.brasatra.hdsky.ui.screens.PlayingCardSize
import de.brasatra.hdsky.ui.screens.ScratchCoverage
import de.brasatra.hdsky.ui.screens.gamePhaseLabel
import de.brasatra.hdsky.ui.screens.gameStartAmountError
import de.brasatra.hdsky.ui.screens.luckyWheelSegmentCenterAngle
import de.brasatra.hdsky.ui.screens.luckyWheelTargetRotation
import de.brasatra.hdsky.ui.screens.playingCardHandWidth
import de.brasatra.hdsky.ui.screens.scratchRevealAllCost
import de.brasatra.hdsky.ui.screens.showhandOperationLabel
import de.brasatra.hdsky.ui.screens.showhandVisualCards
import de.brasatra.hdsky.ui.screens.texasActionLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The client-side rules the game screens rest on. */
class GameRulesTest {
    @Test
    fun labels() {
        // Padding and letter case are ignored, and an unknown phase gets a fallback label rather
        // than failing.
        assertEquals("进行中", gamePhaseLabel(" In-Progress "))
        assertEquals("状态更新中", gamePhaseLabel("mystery"))
        // The amount moves behind the action word and gains thousands grouping, so "+3000 跟注"
        // becomes "跟注 +3,000"; a status without an amount gives an empty label.
        assertEquals("跟注 +3,000", showhandOperationLabel(GamePlayer(status = "+3000 跟注")))
        assertEquals("", showhandOperationLabel(GamePlayer(status = "等待操作")))
        // For a raise the amount is taken from the action's text; for all-in it comes from the
        // third argument.
        assertEquals("加注 1,000", texasActionLabel(GameAction("raise:min", "Raise to 1,000")))
        assertEquals("全下 500", texasActionLabel(GameAction("allin", "All in", 500)))
    }

    @Test
    fun anteAndAmountChecks() {
        // ZHAJINHUA rejects 2,500 against the 1,000 step but accepts 3,000. TENHALF accepts 2,500
        // but rejects 60,000, which is above the 50,000 maximum. A missing amount is an error.
        val table = GameSnapshot(minAmount = 1_000, maxAmount = 50_000, anteStep = 1_000)
        assertNotNull(gameStartAmountError(GameKind.ZHAJINHUA, 2_500, table))
        assertNull(gameStartAmountError(GameKind.ZHAJINHUA, 3_000, table))
        assertNull(gameStartAmountError(GameKind.TENHALF, 2_500, table))
        assertNotNull(gameStartAmountError(GameKind.TENHALF, 60_000, table))
        assertNotNull(gameStartAmountError(GameKind.SHOWHAND, null, table))
    }

    @Test
    fun countdownsRoundUpAndStopAtZero() {
        // Times are in milliseconds: 10,000 − 8,500 = 1,500 ms rounds up to 2 s. A time past
        // expiry gives 0, and a finished card gives 0 at any time.
        val card = ScratchCard(1, "open", expiresAt = 10_000, cells = List(9) { ScratchCell(it + 1) })
        assertEquals(2L, scratchRemainingSeconds(card, 8_500))
        assertEquals(0L, scratchRemainingSeconds(card, 10_500))
        assertEquals(0L, scratchRemainingSeconds(card.copy(status = "finished"), 0))
    }

    @Test
    fun wheelLandsTheStopUnderThePointer() {
        // The target adds at least four full turns to the current 37°. Segment 2's centre angle
        // plus the target lands at 270°, and the double modulo folds negative sums into 0..360.
        val target = luckyWheelTargetRotation(current = 37f, index = 2, count = 8)
        assertTrue(target >= 37f + 4 * 360f)
        // The pointer is at the top (-90°): segment centre + rotation must point there.
        assertEquals(270f, ((luckyWheelSegmentCenterAngle(2, 8) + target) % 360f + 360f) % 360f, 0.01f)
    }

    @Test
    fun cardLayout() {
        // Each card after the first 56 dp HERO card adds 56 − 13 = 43 dp, so three cards take 142
        // dp; a negative count gives 0 dp.
        assertEquals(56.dp + (56.dp - 13.dp) * 2, playingCardHandWidth(PlayingCardSize.HERO, 3))
        assertEquals(0.dp, playingCardHandWidth(PlayingCardSize.MINI, -1))
        val up = GameCard("h-A", "A", "heart", "♥", "red")
        // With two known cards out of five, three face-down slots come first, then the two face-up
        // cards.
        val cards = showhandVisualCards(GamePlayer(cards = listOf(up, up.copy(id = "h-K")), cardCount = 5))
        assertEquals(listOf(false, false, false, true, true), cards.map { it.faceUp })
    }

    @Test
    fun revealAllCostsEveryClosedCell() {
        // Cells 1–3 are open, so six closed cells × 100 = 600.
        val cells = List(9) { ScratchCell(it + 1, opened = it < 3) }
        assertEquals(600L, scratchRevealAllCost(ScratchCard(1, "open", 0, cells), 100))
    }

    @Test
    fun coverageThresholdIs35Of100() {
        // A short stroke across the middle stays below the threshold, while four edge-to-edge rows
        // pass it.
        val line = ScratchCoverage().apply { add(0.05f, 0.5f); add(0.35f, 0.5f) }
        assertFalse(line.reached)
        val zigzag = ScratchCoverage().apply { listOf(0.1f, 0.4f, 0.7f, 0.95f).forEach { y -> add(0.05f, y); add(0.95f, y) } }
        assertTrue(zigzag.reached)
    }

    @Test
    fun betValidation() {
        // No enabled bet fails, a blank amount fails, and a disabled BIG is dropped. SMALL comes
        // before TRIPLE although the maps list TRIPLE first, so the input order is not kept.
        assertTrue(diceBetLines(DiceForumUiState()).isFailure)
        val missingAmount = DiceForumUiState(betEnabled = mapOf(DiceBetKind.BIG to true), betAmounts = mapOf(DiceBetKind.BIG to ""))
        assertTrue(diceBetLines(missingAmount).isFailure)
        val ok = DiceForumUiState(
            betEnabled = mapOf(DiceBetKind.TRIPLE to true, DiceBetKind.SMALL to true, DiceBetKind.BIG to false),
            betAmounts = mapOf(DiceBetKind.TRIPLE to "50", DiceBetKind.SMALL to "100"),
        )
        assertEquals(listOf(DiceBetLine(DiceBetKind.SMALL, 100), DiceBetLine(DiceBetKind.TRIPLE, 50)), diceBetLines(ok).getOrThrow())
    }
}
