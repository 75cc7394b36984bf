/*
 * Turns game events into short spoken Chinese prompts. GameAudioSettings keeps the on/off switch
 * in the "game_audio" preferences, and every spoken prompt checks it first, so switching it off
 * silences prompts without touching the engine. The key helpers build strings such as
 * "zhajinhua_call" or "horse_race_leave". play maps such a key to words through promptText, while
 * playTurn speaks a turn notice directly. One TextToSpeech engine is created on the first prompt
 * and shared by all callers; text requested before it finishes starting up is held as a single
 * pending prompt.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import de.brasatra.hdsky.model.GameKind
import java.util.Locale

/** Whether game voice prompts are on (Profile switch); on by default. */
object GameAudioSettings {
    private const val PREFERENCES = "game_audio"
    private const val VOICE_ENABLED = "voice_enabled"

    fun isVoiceEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(VOICE_ENABLED, true)

    fun setVoiceEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(VOICE_ENABLED, enabled).apply()
    }
}

fun gameVoiceKey(kind: GameKind, action: String): String = "${kind.name.lowercase()}_$action"
fun horseVoiceKey(action: String): String = "horse_$action"
fun horseRaceVoiceKey(action: String): String = "horse_race_$action"

/** Short spoken prompts (no audio files ship with the app, so they go through TextToSpeech). */
object GameVoicePrompts {
    /**
     * ready becomes true only when the start-up callback reports SUCCESS. Until then speak stores
     * its text in pending, and each call overwrites it, so only the latest request is kept.
     */
    private var speech: TextToSpeech? = null
    private var ready = false
    private var pending: String? = null

    fun play(context: Context, key: String) {
        val text = promptText(key) ?: return
        speak(context, text)
    }

    fun playTurn(context: Context, kind: GameKind) {
        speak(context, "${gameVoiceName(kind)}轮到你了")
    }

    /** The words for a prompt key; unknown actions stay silent. */
    fun promptText(key: String): String? {
        // The action is the text after the last underscore: "horse_race_leave" gives "leave" and
        // "zhajinhua_call" gives "call". The branch order matters because "lucky_spin" also
        // matches "lucky_", and "horse_race_" keys also match "horse_".
        val action = key.substringAfterLast('_')
        return when {
            key == "lucky_spin" -> "转盘开始"
            key.startsWith("lucky_") -> "开奖了"
            key.startsWith("horse_race_") -> if (action == "leave" || action == "quit") "已退出比赛" else "赛马报名成功"
            key.startsWith("horse_") -> when (action) {
                "feed" -> "喂马完成"
                "walk" -> "遛马完成"
                "revive" -> "马匹已复活"
                "adopt" -> "认养成功"
                else -> null
            }
            else -> ACTION_WORDS[action]
        }
    }

    private fun speak(context: Context, text: String) {
        if (!GameAudioSettings.isVoiceEnabled(context)) return
        // The engine is built once with the application context. Its callback sets the language
        // and speaks the pending text, then clears pending whether or not start-up succeeded.
        val engine = speech ?: TextToSpeech(context.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (ready) {
                speech?.language = Locale.SIMPLIFIED_CHINESE
                pending?.let { speech?.speak(it, TextToSpeech.QUEUE_FLUSH, null, "game_prompt") }
            }
            pending = null
        }.also { speech = it }
        // QUEUE_FLUSH drops any prompt that is still playing, so a new event cuts off the previous
        // one.
        if (ready) engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "game_prompt") else pending = text
    }

    /**
     * Games not listed here get an empty name, so playTurn for HORSE speaks only "轮到你了".
     */
    private fun gameVoiceName(kind: GameKind) = when (kind) {
        GameKind.ZHAJINHUA -> "炸金花"
        GameKind.SHOWHAND -> "梭哈"
        GameKind.TENHALF -> "十点半"
        else -> ""
    }

    private val ACTION_WORDS = mapOf(
        "start" to "开局", "join" to "报名成功", "peek" to "看牌", "call" to "跟注", "raise" to "加注",
        "fold" to "弃牌", "open" to "比牌", "showdown" to "开牌", "check" to "过牌", "bet" to "下注",
        "hit" to "要牌", "stand" to "停牌", "showhand" to "梭哈", "spin" to "开奖了",
    )
}
