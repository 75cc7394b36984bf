package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

// Opens the full ledger view.
internal fun openLedger(showLedger: MutableState<Boolean>) {
    // This only ever sets true. Resetting the flag is left to its owner.
    showLedger.value = true
}
