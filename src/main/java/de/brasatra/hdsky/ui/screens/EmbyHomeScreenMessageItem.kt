/*
 * Shows one message string inside a rounded card coloured with the theme's error container. It
 * takes a LazyItemScope, so it can be called as a lazy list item.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class EmbyHomeScreenMessageItem(private val message: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
    // The 16dp horizontal inset matches the header row. The text uses onErrorContainer so it stays
    // readable on the card colour.
    Surface(modifier = Modifier.padding(16.dp, 0.dp).fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.errorContainer) {
            Text(text = message, modifier = Modifier.padding(14.dp), color = MaterialTheme.colorScheme.onErrorContainer)
        }
    }
}
