package de.brasatra.hdsky.media

import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap

/**
 * Shifts audio against video: a positive delay inserts silence after each flush (seek), a negative
 * one drops that much audio. A new delay takes effect at the next flush.
 */
@OptIn(UnstableApi::class)
internal class Media3AudioDelayController(initialAudioDelayMs: Long = 0L) {
    @Volatile
    var delayMs: Long = initialAudioDelayMs

    val processor: AudioProcessor = object : BaseAudioProcessor() {
        private var pendingBytes = 0L

        override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat = inputAudioFormat

        override fun onFlush() {
            val format = inputAudioFormat
            pendingBytes = if (format.sampleRate > 0 && format.bytesPerFrame > 0) {
                delayMs * format.sampleRate / 1_000L * format.bytesPerFrame
            } else 0L
        }

        override fun queueInput(inputBuffer: ByteBuffer) {
            if (pendingBytes < 0L) {
                val drop = minOf(-pendingBytes, inputBuffer.remaining().toLong()).toInt()
                inputBuffer.position(inputBuffer.position() + drop)
                pendingBytes += drop
            }
            // Nothing to write: the empty input and an empty output are the same shared buffer.
            if (!inputBuffer.hasRemaining()) return
            val silence = if (pendingBytes > 0L) pendingBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt() else 0
            pendingBytes -= silence
            val output = replaceOutputBuffer(silence + inputBuffer.remaining())
            repeat(silence) { output.put(0) }
            output.put(inputBuffer)
            output.flip()
        }
    }
}

/** Which delay controller belongs to which player. */
internal object Media3AudioDelayRegistry {
    private val controllers = Collections.synchronizedMap(WeakHashMap<Player, Media3AudioDelayController>())

    fun register(player: Player, controller: Media3AudioDelayController) {
        controllers[player] = controller
    }

    fun setDelay(player: Player, delayMs: Long) {
        controllers[player]?.delayMs = delayMs
    }
}

/** The last cue group each player delivered, for delayed subtitle display. */
object Media3SubtitleCueRegistry {
    private val groups = Collections.synchronizedMap(WeakHashMap<Player, CueGroup>())

    fun update(player: Player, group: CueGroup) {
        groups[player] = group
    }

    fun current(player: Player): CueGroup? = groups[player]

    fun clear(player: Player) {
        groups.remove(player)
    }
}
