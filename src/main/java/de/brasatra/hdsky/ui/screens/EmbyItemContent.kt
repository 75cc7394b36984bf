/*
 * Draws a 270 dp header for a media item: the backdrop image, a gradient fading into the tone
 * colour at the bottom, a refresh button at top-end, and the title with a metadata line at
 * bottom-start. When the backdrop loads, its bitmap is written into the shared poster state and,
 * if one is given, the glass artwork state, so composables reading those states see the same
 * image.
 */
package de.brasatra.hdsky.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText

/** Content composable for the main item entry in the LazyColumn. */
internal class EmbyItemContent(
    private val item: EmbyMediaItem,
    private val posterState: MutableState<Bitmap?>,
    private val glassArtwork: MutableState<Bitmap?>?,
    private val tone: Color,
    private val onRefresh: () -> Unit,
    private val state: EmbyUiState,
    private val isSeries: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(270.dp),
        ) {
            // The remember keys are the two state objects, so the same callback instance is kept
            // across recompositions until either state object is replaced.
            EmbyBackdropImage(
                item = item,
                modifier = Modifier.fillMaxSize(),
                onLoaded = remember(posterState, glassArtwork) {
                    { loaded: Bitmap ->
                        posterState.value = loaded
                        // A null glassArtwork means only the poster state is updated.
                        glassArtwork?.let { it.value = loaded }
                    }
                },
            )
            // Box stacks later children on top, so this gradient covers the image and the button
            // and text sit above it. At 270 dp it is transparent down to about 157 dp and reaches
            // 82% tone at about 232 dp, so the bottom text stays readable.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.58f to Color.Transparent,
                            0.86f to tone.copy(alpha = 0.82f),
                            1f to tone,
                        ),
                    ),
            )
            // statusBarsPadding keeps the tap target below the status bar inset before the extra 8
            // dp.
            IconButton(
                onClick = onRefresh,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(8.dp),
            ) {}
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            ) {
                Text(item.name, color = HDSkyText, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                // A year of zero or less and a blank video type count as unknown and are left out
                // of the metadata line.
                val year = item.year.takeIf { it > 0 }?.toString()
                val type = item.videoType.takeIf { it.isNotBlank() }
                // Seasons sharing an indexNumber are counted once, so indices 1, 1, 2 give 2.
                val seasonCount = state.detailSeasons.distinctBy { it.indexNumber }.size
                // The season part appears only for series with at least one season loaded. For
                // example, year 2021, blank type and 3 seasons give "2021 · 3 季", and with nothing
                // known the line is empty.
                val seasons = if (isSeries && state.detailSeasons.isNotEmpty()) "$seasonCount 季" else null
                Text(
                    listOfNotNull(year, type, seasons).joinToString(" · "),
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
