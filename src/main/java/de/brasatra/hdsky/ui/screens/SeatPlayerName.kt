/*
 * Draws a player's name for a table seat as a row: a seen or hidden emoji followed by the name.
 * SeatPlayerName shrinks the name's font until it fits the width, using fittingSeatNameSize with a
 * text-measuring callback. ShowhandSeatPlayerName instead keeps a fixed size and cuts the name
 * with an ellipsis. Crowded tables use smaller sizes in both.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.GamePlayer
import de.brasatra.hdsky.ui.HDSkyText

@Composable
/**
 * Rendert den horizontalen Spieler-Namen am Tisch.
 * Normale Namen werden bei Bedarf kleiner skaliert, statt mit "..." unlesbar zu werden.
 */
fun SeatPlayerName(
    player: GamePlayer,
    crowded: Boolean,
    showVisibilityMarker: Boolean = true,
) {
    // The emoji marker also uses this base size, so only the name shrinks.
    val baseSize = if (crowded) 9f else 12f
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showVisibilityMarker) {
            Text(if (player.seen) "👀" else "🙈", fontSize = baseSize.sp)
        }
        // weight(1f) gives the name whatever width is left after the marker and the 3 dp gap, and
        // maxWidth of this box is that budget.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // This is in pixels because the text measurer reports widths in pixels.
            val availableWidth = with(density) { maxWidth.toPx() }
            // The lambda uses the same style as the Text below, so the size it finds matches the
            // drawn text. Measuring runs again on each recomposition.
            val fittingSize = fittingSeatNameSize(
                baseSize = baseSize,
                available = availableWidth,
                measure = { size -> measurer.measure(
                    text = player.name,
                    style = TextStyle(fontSize = size.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.sp),
                    maxLines = 1,
                    softWrap = false,
                ).size.width.toFloat() },
            )
            Text(
                text = player.name,
                color = HDSkyText,
                maxLines = 1,
                style = TextStyle(fontSize = fittingSize.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.sp),
            )
        }
    }
}

/**
 * Sucht per Bisektion (12 Schritte, untere Grenze 1) die größte Schriftgröße,
 * deren gemessene Breite noch in [available] passt.
 */
fun fittingSeatNameSize(baseSize: Float, available: Float, measure: (Float) -> Float): Float {
    // If the name fits at the base size, it takes just one measurement.
    if (measure(baseSize) <= available) return baseSize
    var low = 1f
    var high = baseSize
    // Each step halves the range between low and high, so after 12 steps the range is (baseSize -
    // 1) / 4096 wide. Example: with baseSize 12, 50 px available and a width of 6 px per sp, 12
    // gives 72 px, which is too wide. Then 6.5 gives 39 px and fits, and 9.25 gives 55.5 px and
    // does not. The search closes in on about 8.33.
    repeat(12) {
        val middle = (low + high) / 2f
        if (measure(middle) <= available) low = middle else high = middle
    }
    // Returns the largest size tried that fit, or 1 if no size tried fit.
    return low
}

@Composable
/**
 * Rendert beim Showhand das Status-Icon und daneben den einzeiligen, bei Bedarf
 * mit "..." gekürzten Spieler-Namen.
 */
fun ShowhandSeatPlayerName(
    player: GamePlayer,
    crowded: Boolean,
) {
    val (statusIcon, shortName) = showhandSeatNameParts(player)
    // The icon and the name share this one size.
    val style = (if (crowded) 8.sp else 10.sp)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        // Keeps at least 16 dp for the icon so that a long name cannot squeeze it.
        Text(statusIcon, fontSize = style, maxLines = 1, modifier = Modifier.widthIn(min = 16.dp))
        Text(shortName, color = HDSkyText, fontWeight = FontWeight.Bold, fontSize = style, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
    }
}

/**
 * The emoji follows player.seen, the same rule SeatPlayerName uses for its marker.
 */
fun showhandSeatNameParts(player: GamePlayer): Pair<String, String> = Pair(if (player.seen) "👀" else "🙈", player.name)
