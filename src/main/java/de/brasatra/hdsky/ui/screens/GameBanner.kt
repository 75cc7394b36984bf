/*
 * Maps a game id to a banner drawable and draws it as a rounded, cropped background under a
 * readability scrim. GameArtwork picks the dark or light image and scrim from the app's dark mode
 * and places caller content on top. GameChannelBanner uses it for a wide header with a second
 * scrim and the title. Both read dark mode themselves, so the artwork and the title shadow follow
 * the same setting.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.R
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.HDSkyTheme
import de.brasatra.hdsky.ui.rememberAppDarkMode

/**
 * Matching ignores case, so "Dice" and "dice" give the same image. Any unknown id, including an
 * empty one, falls back to the scratch banner in the variant chosen by dark.
 */
fun gameBannerResource(id: String, dark: Boolean = true): Int = if (dark) when (id.lowercase()) {
    "zhajinhua" -> R.drawable.game_banner_zhajinhua
    "tenhalf" -> R.drawable.game_banner_tenhalf
    "showhand" -> R.drawable.game_banner_showhand
    "dice" -> R.drawable.game_banner_dice
    "horse" -> R.drawable.game_banner_horse
    "lucky" -> R.drawable.game_banner_lucky
    "texas" -> R.drawable.game_banner_texas
    else -> R.drawable.game_banner_scratch
} else when (id.lowercase()) {
    "zhajinhua" -> R.drawable.game_banner_zhajinhua_light
    "tenhalf" -> R.drawable.game_banner_tenhalf_light
    "showhand" -> R.drawable.game_banner_showhand_light
    "dice" -> R.drawable.game_banner_dice_light
    "horse" -> R.drawable.game_banner_horse_light
    "lucky" -> R.drawable.game_banner_lucky_light
    "texas" -> R.drawable.game_banner_texas_light
    else -> R.drawable.game_banner_scratch_light
}

@Composable
fun GameArtwork(
    id: String,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    HDSkyTheme {
        val dark = rememberAppDarkMode()
        // Clipping the outer box rounds the image, scrim and content together. Children start at
        // the top-left unless they align themselves.
        Box(modifier.clip(RoundedCornerShape(20.dp)), Alignment.TopStart) {
            Image(
                painter = painterResource(gameBannerResource(id, dark)),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            // The scrim fades from left to right. Dark mode darkens the left edge to 65% black,
            // and light mode lightens it to 72% white, so left-aligned text stays legible over the
            // image.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.horizontalGradient(
                            if (dark) listOf(Color.Black.copy(alpha = 0.65f), Color.Black.copy(alpha = 0.25f))
                            else listOf(Color.White.copy(alpha = 0.72f), Color.White.copy(alpha = 0.04f))
                        )
                    ),
            )
            // Drawn last, so caller content sits above both the image and the scrim.
            content()
        }
    }
}

@Composable
fun GameChannelBanner(id: String, title: String) {
    // Full width, at most 260 dp tall, with a width of 3.6 times the height. For example, a 720 dp
    // wide slot gives a 200 dp tall banner.
    GameArtwork(id, Modifier.fillMaxWidth().heightIn(max = 260.dp).aspectRatio(3.6f)) {
        // A second scrim tints the left side with the app background at 35% opacity, on top of
        // GameArtwork's own scrim.
        Box(
            Modifier.matchParentSize().background(
                Brush.horizontalGradient(listOf(HDSkyBackground.copy(alpha = 0.35f), Color.Transparent))
            ),
        )
        // The title is vertically centred at the left, over the densest part of both scrims. The
        // shadow is added only in dark mode.
        Text(
            title,
            Modifier.align(Alignment.CenterStart).padding(start = 24.dp),
            color = HDSkyText,
            fontSize = 24.sp,
            fontWeight = FontWeight.ExtraBold,
            style = TextStyle(shadow = if (rememberAppDarkMode()) Shadow(Color.Black, blurRadius = 4f) else null),
        )
    }
}
