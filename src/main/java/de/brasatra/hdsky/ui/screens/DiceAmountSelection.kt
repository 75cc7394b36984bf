package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

// Selects the whole amount so that typing replaces it.
internal fun selectDiceAmount(text: String): TextFieldValue = TextFieldValue(
    text = text,
    selection = TextRange(start = 0, end = text.length),
)
