/*
 * Signs in uid 7501, grants notification permission and posts the same reply to the user's own
 * message twice through GameTurnNotifier. Only one notification may result, titled with the
 * replier's nickname. Its content intent is then launched as MainActivity, and the test waits
 * until PortalViewModel selects the CHAT tab.
 */
package de.brasatra.hdsky.chat

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import de.brasatra.hdsky.MainActivity
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatReply
import de.brasatra.hdsky.ui.GameTurnNotifier
import de.brasatra.hdsky.ui.PortalViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A reply to one's own message is notified, and tapping it opens the app on the chat tab. */
@RunWith(RobolectricTestRunner::class)
class ChatReplyNotificationTest {
    @Test
    fun replyNotificationOpensTheChatTab() {
        val app = ChatLotteryPortal.signIn(7501) as Application
        // POST_NOTIFICATIONS is granted so that the notifier is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val reply = ChatMessage(id = 42, nickname = "alice", text = "回你了", replyTo = ChatReply(id = 7, text = "在吗", isSelf = true))
        GameTurnNotifier(app).notifyChatReply(reply, "7501")
        // The same message a second time must not add another notification.
        GameTurnNotifier(app).notifyChatReply(reply, "7501")
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertEquals("alice 回复了你的消息", posted.single().extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the Intent wrapped in the notification's PendingIntent.
        val intent = shadowOf(posted.single().contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            scenario.onActivity { activity ->
                val vm = ViewModelProvider(activity)[PortalViewModel::class.java]
                // idleUntil advances the main looper, since the tab is selected only after looper
                // work runs.
                idleUntil { vm.state.value.selectedTab == AppTab.CHAT }
            }
        }
    }
}
