/*
 * Draws the header card of the Emby home list. invoke builds a rounded Surface with the panel
 * color and a 1.dp line border, and the private content composable fills it with values read from
 * the EmbyUiState captured when the item was built.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText

/**
 * Hero-Card als Block: Surface mit [HDSkyPanel]-Farbe und [HDSkyLine]-Border.
 */
internal class EmbyHomeScreenHeroItem(
    private val state: EmbyUiState
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope) {
        // Padding comes before fillMaxWidth, so the card fills the width with a 16.dp gap on each
        // side.
        Surface(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine)
        ) { EmbyHomeScreenHeroContent(state) }
    }
}

/** Signed-in user and the number of shown libraries. */
@Composable
private fun EmbyHomeScreenHeroContent(state: EmbyUiState) {
    // The column has 16.dp inner padding, and the user name is shown in bold above the library
    // count.
    androidx.compose.foundation.layout.Column(Modifier.padding(16.dp)) {
        androidx.compose.material3.Text(state.userName, color = HDSkyText, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
        // The number is libraries.size followed by a fixed label, so an empty list shows 0.
        androidx.compose.material3.Text("${state.libraries.size} 个媒体库", color = HDSkyMuted)
    }
}
