/*
 * Posts Android notifications for two events: it is a player's turn in one of three card games, or
 * another user replied to the user's chat message. The constructor registers one high-importance
 * channel per game plus one chat channel, so the public methods can post at any time afterwards.
 * Both notify methods first check the notification permission and the app-level toggle, then drop
 * repeats using state in a shared SharedPreferences file under a class-wide lock. Turn alerts also
 * vibrate at once and play a voice prompt shortly after on the main thread, before the
 * notification is built.
 */
package de.brasatra.hdsky.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import de.brasatra.hdsky.MainActivity
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameKind

class GameTurnNotifier(private val context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Only the channel name differs per game; any kind other than the first two gets the third
     * name. The system keeps an existing channel's sound and vibration, so new settings here only
     * apply under a new channel id.
     */
    init {
        listOf(GameKind.ZHAJINHUA, GameKind.SHOWHAND, GameKind.TENHALF).forEach { kind ->
            manager.createNotificationChannel(
                NotificationChannel(turnChannelId(kind), when (kind) {
                    GameKind.ZHAJINHUA -> "炸金花回合提醒"
                    GameKind.SHOWHAND -> "梭哈回合提醒"
                    else -> "十点半回合提醒"
                }, NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "轮到自己操作时提醒"
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    enableVibration(true)
                    vibrationPattern = VIBRATION_PATTERN
                    setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notificationAudioAttributes())
                },
            )
        }
        manager.createNotificationChannel(
            NotificationChannel(CHAT_CHANNEL_ID, "聊天室回复提醒", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "其他用户回复自己的聊天室消息时提醒"
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                enableVibration(true)
                vibrationPattern = VIBRATION_PATTERN
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notificationAudioAttributes())
            },
        )
    }

    /**
     * The turn notification reopens MainActivity with the game kind and round as extras; kinds
     * outside the three games post no notification.
     */
    fun notifyTurn(kind: GameKind, roundId: Long, turnToken: String = "") {
        // The duplicate check runs before any side effect, so a suppressed repeat neither vibrates
        // nor plays the voice prompt.
        if (!canPostNotifications() || !claimTurnAlert(kind, roundId, turnToken)) return
        vibrateTurn()
        Handler(Looper.getMainLooper()).postDelayed({ GameVoicePrompts.playTurn(context, kind) }, VOICE_DELAY_MS)
        val title = when (kind) {
            GameKind.ZHAJINHUA -> "炸金花轮到你了"
            GameKind.SHOWHAND -> "梭哈轮到你了"
            GameKind.TENHALF -> "十点半轮到你了"
            else -> return
        }
        // A round id of zero or below is left out of the text.
        val text = if (roundId > 0) "牌桌 #$roundId 请及时操作" else "请及时操作"
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_game", true)
            putExtra("game_kind", kind.name)
            putExtra("game_round_id", roundId)
        }
        // The request code equals the notification id, so each round gets its own PendingIntent; a
        // repeat for the same round replaces the extras in place.
        val pending = PendingIntent.getActivity(
            context,
            notificationId(kind, roundId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        manager.notify(
            notificationId(kind, roundId),
            Notification.Builder(context, turnChannelId(kind))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_EVENT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(true)
                .build(),
        )
    }

    /** Claims the alert unless the same turn was already alerted within ALERT_DEDUP_MS. */
    private fun claimTurnAlert(kind: GameKind, roundId: Long, turnToken: String): Boolean {
        // The lock is the class object, so every instance in the process shares it, and the
        // preference file lets the record outlive the instance.
        synchronized(GameTurnNotifier::class.java) {
            val preferences = context.getSharedPreferences(ALERT_PREFERENCES, Context.MODE_PRIVATE)
            // A blank token becomes "turn", so SHOWHAND round 42 with no token yields
            // "SHOWHAND:42:turn".
            val key = "${kind.name}:$roundId:${turnToken.ifBlank { "turn" }}"
            val now = System.currentTimeMillis()
            // Only the last key is stored, so alternating between two turns alerts each time; the
            // same key alerts again once 15 seconds have passed.
            if (preferences.getString(LAST_ALERT_KEY, "") == key &&
                now - preferences.getLong(LAST_ALERT_TIME, 0L) < ALERT_DEDUP_MS
            ) return false
            preferences.edit().putString(LAST_ALERT_KEY, key).putLong(LAST_ALERT_TIME, now).apply()
            return true
        }
    }

    private fun vibrateTurn() {
        // From API 31 the vibrator comes through VibratorManager; with none available the method
        // returns quietly.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Vibrator::class.java)
        } ?: return
        if (!vibrator.hasVibrator()) return
        // A repeat index of -1 plays the waveform once.
        vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, -1))
    }

    fun notifyChatReply(message: ChatMessage, owner: String = "") {
        // A reply is notified only when it has a positive id, is not the user's own, and answers
        // one of the user's own messages.
        if (message.id <= 0 || message.isSelf || message.replyTo == null || message.replyTo?.isSelf == false ||
            !canPostNotifications()
        ) return
        synchronized(GameTurnNotifier::class.java) {
            val preferences = context.getSharedPreferences(ALERT_PREFERENCES, Context.MODE_PRIVATE)
            // The cursor is per owner and advances before posting, so only ids greater than the
            // last notified one pass and older or repeated messages are dropped.
            val cursorKey = "chat_cursor_$owner"
            if (message.id <= preferences.getLong(cursorKey, 0L)) return
            preferences.edit().putLong(cursorKey, message.id).apply()
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_chat", true)
            putExtra("chat_message_id", message.id)
        }
        val pending = PendingIntent.getActivity(
            context,
            notificationId(message.id),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        manager.notify(
            notificationId(message.id),
            Notification.Builder(context, CHAT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("${message.nickname} 回复了你的消息")
                .setContentText(message.text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(true)
                .build(),
        )
    }

    private fun canPostNotifications(): Boolean {
        // From API 33 the runtime POST_NOTIFICATIONS permission is needed as well as the user's
        // notification toggle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Each kind gets a block of 100000 ids, keyed by the round's last five digits: ordinal 1 with
     * round 123456 gives 4200 + 100000 + 23456 = 127656.
     */
    private fun notificationId(kind: GameKind, roundId: Long) = NOTIFICATION_ID + kind.ordinal * 100_000 + (roundId % 100_000).toInt()
    /**
     * Message 42 maps to 5000042, and message ids 100000 apart share one id.
     */
    private fun notificationId(messageId: Long) = CHAT_NOTIFICATION_ID + (messageId % 100_000).toInt()
    private fun turnChannelId(kind: GameKind) = "game_turn_${kind.name.lowercase()}_v5"

    private fun notificationAudioAttributes(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()

    private companion object {
        // 震动节奏：等待、震动、停顿、震动（毫秒）
        val VIBRATION_PATTERN = longArrayOf(0, 260, 120, 420)

        const val NOTIFICATION_ID = 4200
        const val CHAT_NOTIFICATION_ID = 5_000_000
        const val CHAT_CHANNEL_ID = "chat_replies_v3"
        const val ALERT_PREFERENCES = "game_turn_alerts"
        const val LAST_ALERT_KEY = "last_alert_key"
        const val LAST_ALERT_TIME = "last_alert_time"
        const val ALERT_DEDUP_MS = 15_000L

        // 震动开始后播放语音提示的延迟
        const val VOICE_DELAY_MS = 850L
    }
}
