/*
 * Draws the action row on an Emby item detail screen, with buttons for favorite, an optional
 * restart, and played. Each button is an icon above a one-line label. The public composable picks
 * icons and labels from the flags passed in and sends taps to the caller's callbacks. While a
 * change is pending sync, a tap opens a dialog instead of toggling. That dialog either retries the
 * same callback or hands the target to onCancelPending.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyText

/**
 * The callbacks take no arguments, so the caller must flip the state itself. When known is false,
 * the favorite and played buttons are disabled, but restart stays enabled.
 */
@Composable
fun EmbyDetailActions(
    favorite: Boolean,
    played: Boolean,
    canRestart: Boolean,
    onFavorite: () -> Unit,
    onPlayed: () -> Unit,
    onRestart: () -> Unit,
    known: Boolean = true,
    favoritePending: Boolean = false,
    playedPending: Boolean = false,
    onCancelPending: (Boolean) -> Unit = {}
) {
    // true: favorite is pending, false: played is pending, null: no dialog shown
    var pendingDialog by remember { mutableStateOf<Boolean?>(null) }
    Row(Modifier
        .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        DetailAction(
            icon = if (favorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
            label = when {
                // The pending check comes first, so a pending favorite shows the pending label
                // whether favorite is true or false. The icon and tint still follow favorite.
                favoritePending -> "待同步 · 收藏"
                favorite -> "已收藏"
                else -> "收藏"
            },
            active = favorite,
            action = {
                if (favoritePending) {
                    // While favorite is pending, a tap never calls onFavorite. It only opens the
                    // dialog with target true.
                    pendingDialog = true
                } else {
                    onFavorite()
                }
            },
            modifier = Modifier.weight(1f),
            enabled = known
        )
        // Every button has weight 1f, so the row splits into three equal slots with restart, or
        // two without it.
        if (canRestart) {
            DetailAction(
                icon = Icons.Filled.Replay,
                label = "从头播放",
                active = false,
                action = onRestart,
                modifier = Modifier.weight(1f)
            )
        }
        DetailAction(
            icon = if (played) Icons.Filled.CheckCircle else Icons.Outlined.CheckCircleOutline,
            label = when {
                playedPending -> "待同步 · 已看"
                played -> "已看 · 取消"
                else -> "标为已看"
            },
            active = played,
            action = {
                if (playedPending) {
                    // This mirrors the favorite button: a pending played state opens the dialog
                    // with target false instead of calling onPlayed.
                    pendingDialog = false
                } else {
                    onPlayed()
                }
            },
            modifier = Modifier.weight(1f),
            enabled = known
        )
    }

    // The dialog shows only while pendingDialog is non-null. Both buttons reset it to null before
    // calling their callback. Dismissing outside the dialog calls neither onFavorite, onPlayed nor
    // onCancelPending.
    pendingDialog?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDialog = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDialog = null
                        if (target) onFavorite() else onPlayed()
                    }
                ) { Text("重试") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        pendingDialog = null
                        onCancelPending(target)
                    }
                ) { Text("取消本地") }
            },
            title = { Text("状态待同步") },
            text = { Text("本地状态已经保存，等 Emby 恢复后会自动重试。") }
        )
    }
}

/**
 * Renders one tappable column whose height is at least 64dp. The caller's weight modifier sets the
 * width.
 */
@Composable
private fun DetailAction(
    icon: ImageVector,
    label: String,
    active: Boolean,
    action: () -> Unit,
    modifier: Modifier,
    enabled: Boolean = true
) = TextButton(
    onClick = action,
    modifier = modifier.heightIn(min = 64.dp),
    enabled = enabled
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Icon(
            icon,
            null,
            Modifier.size(24.dp),
            tint = if (active) HDSkyCyan else HDSkyText
        )
        // maxLines = 1 keeps longer labels, such as the pending text, on a single line.
        Text(label, color = HDSkyText, fontSize = 12.sp, maxLines = 1)
    }
}
