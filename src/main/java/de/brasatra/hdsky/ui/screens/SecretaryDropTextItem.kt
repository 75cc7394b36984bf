/*
 * Renders the string at the given index as a lazy-list item, in the HDSkyText colour.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.brasatra.hdsky.ui.HDSkyText

internal class SecretaryDropTextItem(
    private val items: List<String>
) {
    @Composable
    fun run(scope: LazyItemScope,index: Int) {
        Text(
            text = items[index],
            color = HDSkyText
        )
    }
}
