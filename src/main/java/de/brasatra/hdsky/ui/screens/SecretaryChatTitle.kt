/*
 * Draws a narrow vertical title tab: four characters stacked one per line inside a fixed 36 by 112
 * dp box, tinted with the supplied color. Tapping it calls collapse(false) on the view model, the
 * opposite flag to the one the collapse callback passes.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.SecretaryViewModel

private class SecretaryChatTitle(
    private val titleColor: Color,
    private val model: SecretaryViewModel,
) {

    @Composable
    operator fun invoke() {
        // Because clickable comes before wrapContentHeight and padding, the whole 36x112 box
        // reacts to taps, while the text inside is measured at its own height and centered
        // vertically.
        Text(
            text = "小\n秘\n人\n生",
            modifier = Modifier
                .width(36.dp)
                .height(112.dp)
                .clickable { model.collapse(false) }
                .wrapContentHeight(Alignment.CenterVertically)
                .padding(horizontal = 10.dp, vertical = 12.dp),
            color = titleColor,
            fontSize = 13.sp,
        )
    }
}
