package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.viewmodel.compose.viewModel
import de.brasatra.hdsky.ui.ChatBackgroundViewModel
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.rememberAppDarkMode

/** The chosen chat background (day or night set) under its mask, with content on top. */
@Composable
fun ChatBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val model: ChatBackgroundViewModel = viewModel()
    val state by model.state.collectAsState()
    val light = !rememberAppDarkMode()
    LaunchedEffect(light) { model.setMode(light) }
    Box(modifier.background(HDSkyBackground)) {
        state.bitmap?.let { bitmap ->
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
            Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = state.mask)))
        }
        content()
    }
}
