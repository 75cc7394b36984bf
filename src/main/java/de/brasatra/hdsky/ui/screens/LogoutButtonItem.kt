/*
 * Shows a full-width, frosted, danger-coloured text button in a lazy list; pressing it only writes
 * LogoutTarget.PORTAL into caller-supplied state, leaving the logout itself to whoever reads that
 * state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.frostedGlass

internal class LogoutButtonItem(
    private val logoutTarget: MutableState<LogoutTarget?>,
) {
    /**
     * As a LazyItemScope extension, it can only be invoked from inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        TextButton(
            onClick = { logoutTarget.value = LogoutTarget.PORTAL },
            modifier = Modifier
                .fillMaxWidth()
                .frostedGlass(),
            colors = ButtonDefaults.textButtonColors(contentColor = HDSkyDanger),
        ) { Text("退出登录") }
    }
}
