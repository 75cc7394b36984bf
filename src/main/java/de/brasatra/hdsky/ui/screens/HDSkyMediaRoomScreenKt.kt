/*
 * Renders the media room header purely from its parameters: two independent login flags, video and
 * music, a loading flag and display strings. It holds no state of its own, so the caller must
 * change these values for the subtitle, pills, refresh button and account lines to update. Taps on
 * the refresh icon are passed straight to onRefresh.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.StatusPill

// Header of the media room screen, with its title, connection status pills, refresh button and account lines.
@Composable
internal fun MediaRoomHeader(
    videoLoggedIn: Boolean,
    musicLoggedIn: Boolean,
    videoUserName: String,
    musicUserName: String,
    musicServerUrl: String,
    onRefresh: () -> Unit,
    loading: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f makes this title column take all width left over, so the pills and refresh
            // button keep their natural size at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "HDSky 影音室",
                    color = HDSkyText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    text = when {
                        videoLoggedIn && musicLoggedIn -> "影视线路与音乐线路已独立连接"
                        videoLoggedIn -> "影视已连接，音乐等待独立登录"
                        musicLoggedIn -> "音乐已连接，影视等待登录"
                        else -> "为影视和音乐分别连接 Emby"
                    },
                    color = HDSkyMuted,
                    fontSize = 12.sp,
                )
            }
            // One pill per connected line, so two appear when both are connected; the muted pill
            // shows only when neither is.
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                if (videoLoggedIn) StatusPill("影视已连接", Color(0xFF8EE0BF))
                if (musicLoggedIn) StatusPill("音乐已连接", Color(0xFF8EE0BF))
                if (!videoLoggedIn && !musicLoggedIn) StatusPill("未连接", HDSkyMuted)
            }
            IconButton(
                onClick = onRefresh,
                enabled = (videoLoggedIn || musicLoggedIn) && !loading,
            ) {
                Icon(Icons.Outlined.Refresh, contentDescription = "刷新", tint = HDSkyText)
            }
        }
        // Each account line needs both its login flag and a non-blank value, so a connected line
        // with a blank name or URL shows no empty label.
        if (videoLoggedIn && videoUserName.isNotBlank()) {
            Text(
                text = "影视账号：$videoUserName",
                color = HDSkyMuted,
                fontSize = 11.sp,
            )
        }
        if (musicLoggedIn && musicUserName.isNotBlank()) {
            Text(
                text = "音乐账号：$musicUserName",
                color = HDSkyMuted,
                fontSize = 11.sp,
            )
        }
        // The server URL line exists only for music, as no video server URL is passed in.
        if (musicLoggedIn && musicServerUrl.isNotBlank()) {
            Text(
                text = "音乐线路：$musicServerUrl",
                color = HDSkyMuted,
                fontSize = 10.sp,
            )
        }
    }
}
