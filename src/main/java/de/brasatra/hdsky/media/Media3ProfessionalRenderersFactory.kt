/*
 * Extends Media3's default renderer factory to add FFmpeg audio and video renderers, turn on
 * legacy subtitle decoding, and install an audio sink whose only processor comes from a delay
 * controller. Each build override first lets the superclass fill the renderer list and then edits
 * that list. Earlier entries in the list are preferred when the player assigns tracks, so
 * inserting at index 0 puts a renderer ahead of the MediaCodec ones.
 */
package de.brasatra.hdsky.media

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import de.brasatra.hdsky.media.ffmpeg.FfmpegVideoLibrary
import de.brasatra.hdsky.media.ffmpeg.FfmpegVideoRenderer

@OptIn(UnstableApi::class)
internal class Media3ProfessionalRenderersFactory(
    context: Context,
    private val preferSoftwareVideo: Boolean,
    initialAudioDelayMs: Long = 0L,
) : DefaultRenderersFactory(context) {
    /**
     * Exposed to callers; its processor is the one placed into every audio sink this factory
     * builds, so this one controller governs that sink's delay.
     */
    internal val audioDelayController = Media3AudioDelayController(initialAudioDelayMs)

    init {
        // PREFER mode makes the superclass list extension renderers before MediaCodec ones, and
        // buildAudioRenderers receives this mode to decide where it inserts FFmpeg audio.
        setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        // When a decoder fails to initialise, the next listed decoder is tried instead of failing
        // playback.
        setEnableDecoderFallback(true)
    }

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink = DefaultAudioSink.Builder(context)
        .setAudioProcessors(arrayOf(audioDelayController.processor))
        .setEnableFloatOutput(enableFloatOutput)
        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        .build()

    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        super.buildAudioRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
        // The superclass may already have added an FFmpeg audio renderer; this guard keeps a
        // second copy out of the list.
        if (out.any { it is FfmpegAudioRenderer }) return
        // Without the native library nothing could decode, so no renderer is added.
        if (!FfmpegLibrary.isAvailable()) return
        val ffmpeg = FfmpegAudioRenderer(eventHandler, eventListener, audioSink)
        // With PREFER, FFmpeg goes to index 0 ahead of MediaCodec audio; in any other mode it is
        // appended as a fallback.
        if (extensionRendererMode == DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER) {
            out.add(0, ffmpeg)
        } else {
            out.add(ffmpeg)
        }
    }

    override fun buildTextRenderers(
        context: Context,
        output: TextOutput,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>,
    ) {
        super.buildTextRenderers(context, output, outputLooper, extensionRendererMode, out)
        // Legacy decoding makes text renderers decode subtitle samples while rendering, instead of
        // expecting them already parsed during extraction.
        out.filterIsInstance<TextRenderer>().forEach { it.experimentalSetLegacyDecodingEnabled(true) }
    }

    @SuppressLint("WrongConstant")
    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        super.buildVideoRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            allowedJoiningTimeMs,
            out,
        )
        // Unlike audio, the position here ignores the extension mode and depends only on
        // preferSoftwareVideo: at the front of the list when true, otherwise appended after
        // hardware decoders.
        if (!FfmpegVideoLibrary.isAvailable()) return
        val renderer = FfmpegVideoRenderer(
            allowedJoiningTimeMs,
            eventHandler,
            eventListener,
            50,
        )
        if (preferSoftwareVideo) out.add(0, renderer) else out.add(renderer)
    }
}
