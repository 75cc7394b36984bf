/*
 * Probes what the device can play and output: the video decoder MIME types from the codec list,
 * the HDR types of the activity's display, and the audio outputs along with the compressed
 * encodings of the HDMI-type outputs. Each system query is wrapped in runCatching, so a failing
 * call leaves that part empty instead of throwing. findActivity supplies the display.
 * rememberDevicePlaybackCapabilities runs the whole probe once per context on a background
 * dispatcher and holds an empty EmbyDevicePlaybackCapabilities until the probe finishes.
 */
package de.brasatra.hdsky.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaCodecList
import android.os.Build
import android.view.Display
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The activity behind a (possibly wrapped) context. */
fun Context.findActivity(): Activity? {
    // Walks down the baseContext chain while the context is a ContextWrapper and returns the first
    // Activity found. The loop ends with null as soon as a context is not a wrapper, for example
    // the base of an application context.
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** Video decoders (MIME types), HDR types of the display and digital audio outputs of this device. */
fun detectDevicePlaybackCapabilities(context: Context): EmbyDevicePlaybackCapabilities {
    // Keeps only decoders, and only their video types. The types are lowercased so callers can
    // compare them without regard to case, and toSet merges a type that several decoders list. Any
    // exception along the way yields an empty set.
    val decoders = runCatching {
        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
            .filter { !it.isEncoder }
            .flatMap { it.supportedTypes.toList() }
            .filter { it.startsWith("video/") }
            .map { it.lowercase() }
            .toSet()
    }.getOrDefault(emptySet())
    // defaultDisplay is only reachable through an Activity here, so a context without one gives a
    // null display and, in turn, an empty HDR list.
    @Suppress("DEPRECATION")
    val display: Display? = runCatching { context.findActivity()?.windowManager?.defaultDisplay }.getOrNull()
    // Maps the display's HDR type constants to labels, and any other constant becomes "HDR10+". A
    // null display or null capabilities gives an empty list through orEmpty.
    val hdrTypes = runCatching {
        display?.hdrCapabilities?.supportedHdrTypes?.map { type ->
            when (type) {
                Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "Dolby Vision"
                Display.HdrCapabilities.HDR_TYPE_HDR10 -> "HDR10"
                Display.HdrCapabilities.HDR_TYPE_HLG -> "HLG"
                else -> "HDR10+"
            }
        }.orEmpty()
    }.getOrDefault(emptyList())
    // The safe cast gives null instead of throwing, and the outputs then fall back to an empty
    // list.
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    val outputs = runCatching { audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.toList().orEmpty() }
        .getOrDefault(emptyList())
    // Treats HDMI, HDMI ARC and, on API 31 and later only, HDMI eARC outputs as digital. The eARC
    // constant is only read behind that version check.
    val digital = outputs.filter {
        it.type == AudioDeviceInfo.TYPE_HDMI || it.type == AudioDeviceInfo.TYPE_HDMI_ARC ||
            (Build.VERSION.SDK_INT >= 31 && it.type == AudioDeviceInfo.TYPE_HDMI_EARC)
    }
    // Merges the encodings of all digital outputs. Encodings outside the five listed become null
    // and are dropped, and toSet removes repeats across outputs.
    val codecs = digital.flatMap { it.encodings.toList() }.mapNotNull { encoding ->
        when (encoding) {
            AudioFormat.ENCODING_AC3 -> "ac3"
            AudioFormat.ENCODING_E_AC3 -> "eac3"
            AudioFormat.ENCODING_DTS -> "dts"
            AudioFormat.ENCODING_DTS_HD -> "dtshd"
            AudioFormat.ENCODING_DOLBY_TRUEHD -> "truehd"
            else -> null
        }
    }.toSet()
    // audioOutputs names every output, not only the digital ones. A missing or blank product name
    // is replaced by "type " plus the numeric device type. digitalAudioAvailable is true as soon
    // as any HDMI-type output exists, even if it reports none of the listed encodings.
    return EmbyDevicePlaybackCapabilities(
        videoDecoders = decoders,
        hdrTypes = hdrTypes,
        audioOutputs = outputs.map { it.productName?.toString().orEmpty().ifBlank { "type ${it.type}" } },
        digitalAudioAvailable = digital.isNotEmpty(),
        digitalAudioCodecs = codecs,
    )
}

/** Capabilities detected once off the main thread; empty until then. */
@Composable
fun rememberDevicePlaybackCapabilities(context: Context): State<EmbyDevicePlaybackCapabilities> =
    produceState(EmbyDevicePlaybackCapabilities(), context) {
        // produceState is keyed on context, so a new context restarts detection. The probe runs on
        // Dispatchers.Default to keep codec and audio queries off the main thread.
        value = withContext(Dispatchers.Default) { detectDevicePlaybackCapabilities(context) }
    }
