package de.brasatra.hdsky

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.content.ContextCompat

import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.GameTurnNotifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps watching the portal while the app is in the background: it alerts through
 * [GameTurnNotifier] when it is the user's turn at a zhajinhua/showhand/tenhalf table and when someone replies to
 * the user's chat message. Started after login (notification permission granted), stopped on logout.
 */
class GameTurnService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var poller: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground()
        if (poller?.isActive != true) poller = scope.launch { poll() }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun poll() {
        val api = PortalApi(applicationContext)
        val notifier = GameTurnNotifier(applicationContext)
        var owner = ""
        var chatCursor = -1L
        while (scope.isActive) {
            try {
                if (owner.isEmpty()) owner = api.session().account.accountId.toString()
                TURN_GAMES.forEach { kind ->
                    val game = api.game(kind)
                    if (game.selfIsTurn) notifier.notifyTurn(kind, game.roundId, "${game.phase}:${game.deadlineAtMs}")
                }
                // The first read only sets the cursor, so replies from before the start are not alerted.
                val chat = api.chat(afterId = chatCursor.coerceAtLeast(0L), limit = 80)
                if (chatCursor >= 0) chat.messages.forEach { notifier.notifyChatReply(it, owner) }
                chatCursor = maxOf(chatCursor, chat.lastMessageId, chat.messages.maxOfOrNull { it.id } ?: 0L)
            } catch (e: PortalApiException) {
                // Signed out elsewhere: nothing left to watch.
                if (e.statusCode == 401) {
                    stopSelf()
                    return
                }
            } catch (_: Exception) {
                // Network trouble: try again at the next round.
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    private fun startInForeground() {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "游戏回合提醒服务", NotificationManager.IMPORTANCE_MIN),
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("回合提醒已开启")
            .setContentText("轮到你操作或有人回复时会提醒你")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_ID = "game_turn_service"
        private const val NOTIFICATION_ID = 4100
        private const val POLL_INTERVAL_MS = 5_000L
        private val TURN_GAMES = listOf(GameKind.ZHAJINHUA, GameKind.SHOWHAND, GameKind.TENHALF)

        fun start(context: Context) {
            runCatching { ContextCompat.startForegroundService(context, Intent(context, GameTurnService::class.java)) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, GameTurnService::class.java))
        }
    }
}
