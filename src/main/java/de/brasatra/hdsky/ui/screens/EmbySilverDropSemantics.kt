/*
 * Marks the silver drop for accessibility as a button with a fixed content description, so
 * assistive services announce it as an actionable control.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

private object EmbySilverDropSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "领取银元"
        semantics.role = Role.Button
    }
}
