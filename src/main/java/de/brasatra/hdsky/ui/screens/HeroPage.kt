/*
 * Renders one full-screen hero banner per pager page. The cropped poster bitmap sits in an
 * offscreen layer and is faded at the bottom by GradientFadeDrawer. A dark scrim gradient lies
 * over it, and a bottom-left column holds the title, an optional overview and a play button. The
 * instance holds the hero list, a blend supplier and an open callback. The pager calls invoke with
 * each page index, and the button passes that page's item through OpenHeroAction.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.asImageBitmap
import de.brasatra.hdsky.data.EmbyHero
import de.brasatra.hdsky.model.EmbyMediaItem

internal class HeroPage(
    private val heroes: List<EmbyHero>,
    private val blend: () -> Float,
    private val onOpen: (EmbyMediaItem) -> Unit,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, index: Int) {
        // The index must fall inside heroes; there is no bounds check, so an out-of-range page
        // throws.
        val hero = heroes[index]
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The drawer is keyed on the blend lambda, so it is rebuilt only when a different
            // lambda arrives; the blend value itself is read inside each draw.
            val fade = remember(blend) { GradientFadeDrawer(blend) }
            // OffscreenLayer comes before drawWithContent so the DstIn mask blends against the
            // poster alone rather than whatever is drawn behind it.
            Image(
                bitmap = hero.bitmap.asImageBitmap(),
                contentDescription = hero.item.name,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(OffscreenLayer)
                    .drawWithContent(fade),
                contentScale = ContentScale.Crop,
            )
            // The scrim tints the top slightly, stays nearly clear through the middle and ends
            // near-opaque dark at the bottom, behind the text column.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0.00f to Color(0xFF07111D).copy(alpha = .34f),
                        0.30f to Color.Transparent,
                        0.53f to Color.Black.copy(alpha = .04f),
                        0.72f to Color.Black.copy(alpha = .36f),
                        1.00f to Color(0xFF080E14).copy(alpha = .96f),
                    )
                ),
            )
            Column(
                Modifier.align(Alignment.BottomStart).padding(horizontal = 20.dp)
                    .padding(bottom = 42.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The series name is preferred; an empty or whitespace-only one falls back to the
                // item name.
                Text(
                    hero.item.seriesName.ifBlank { hero.item.name },
                    color = Color(0xFFEDF8FB),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // For blank text the overview line is left out entirely, so the title sits
                // directly above the button with the same 8dp spacing.
                if (hero.item.overview.isNotBlank()) {
                    Text(
                        hero.item.overview,
                        color = Color(0xFFD3DFE4),
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // A new OpenHeroAction is created on each recomposition, capturing this page's
                // hero.
                Button(
                    onClick = OpenHeroAction(onOpen, hero),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF75D8E9),
                        contentColor = Color(0xFF082631),
                    ),
                    contentPadding = PaddingValues(horizontal = 18.dp, vertical = 9.dp),
                ) { Text("▶  立即观看", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
