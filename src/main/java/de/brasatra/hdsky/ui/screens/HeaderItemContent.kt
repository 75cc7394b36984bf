/*
 * Draws the header item of a lazy list: a text button that calls the back callback, then a large
 * title joining the library title and the target server label.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import de.brasatra.hdsky.data.external.ExternalLibrary

internal class HeaderItemContent(
    private val back: () -> Unit,
    private val library: ExternalLibrary,
    private val target: ExternalMediaPageTarget,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        TextButton(
            onClick = back,
        ) {
            Text("返回")
        }
        // With a library titled "Movies" and a server labelled "Home", this shows "Movies · Home".
        Text(
            text = library.title + " · " + target.server.label,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
