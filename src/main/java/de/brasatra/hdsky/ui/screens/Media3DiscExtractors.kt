/*
 * Builds Media3 extractor factories for disc streams and wraps each extractor so that its output
 * is adjusted before it reaches the player. Both factories pass every extractor through
 * wrapExtractor. That wrapper forwards sniff, read, seek and release unchanged, but it intercepts
 * init and hands the inner extractor its own ExtractorOutput. That output puts the given seek map
 * in place of the one found, reports the chosen map to onSeekMapStat and wraps each track in
 * DiscTrackOutput. DiscTrackOutput rewrites only formats; sample data and metadata pass straight
 * through. IsoLinearSeekMap can serve as the replacement map when a stream has no index.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.extractor.ts.TsExtractor
import de.brasatra.hdsky.model.EmbyDiscTrack

/** Seeking in a disc stream without an index: byte offset proportional to time. */
@OptIn(UnstableApi::class)
class IsoLinearSeekMap(private val durationMs: Long, private val streamBytes: Long) : SeekMap {
    /**
     * Both values must be positive for the proportion in getSeekPoints to be defined.
     */
    override fun isSeekable(): Boolean = durationMs > 0L && streamBytes > 0L

    override fun getDurationUs(): Long = durationMs * 1_000L

    override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints {
        // The time is clamped so the offset stays within 0..streamBytes. Example: durationMs
        // 100_000, streamBytes 1_000_000 and timeUs 25_000_000 give 250_000 bytes, which is
        // rounded down to 249_852 (1329 × 188).
        val clampedUs = timeUs.coerceIn(0L, durationMs * 1_000L)
        // TS packets are 188 bytes, so the offset is rounded down to a packet start.
        val position = (streamBytes.toDouble() * clampedUs / (durationMs * 1_000L)).toLong() / 188L * 188L
        // The single point serves as both points of the pair, so the player seeks to exactly this
        // byte position.
        return SeekMap.SeekPoints(SeekPoint(clampedUs, position))
    }
}

/**
 * Extractors of the delegate whose output is adjusted: an optional seek map replaces the one the
 * extractor finds, Dolby Vision video is declared as HEVC when the device has no Dolby Vision
 * decoder, and disc tracks give their language to the stream with the same PID.
 */
@OptIn(UnstableApi::class)
class DolbyVisionFallbackExtractorsFactory(
    private val delegate: ExtractorsFactory,
    private val seekMap: SeekMap?,
    private val forceHevc: Boolean,
    private val tracks: List<EmbyDiscTrack> = emptyList(),
    private val onSeekMapStat: (SeekMap) -> Unit = {},
) : ExtractorsFactory {
    // Every extractor the delegate offers is wrapped, so the same substitutions hold whichever one
    // sniffs the stream successfully.
    override fun createExtractors(): Array<Extractor> =
        delegate.createExtractors().map { wrapExtractor(it, seekMap, forceHevc, tracks, onSeekMapStat) }.toTypedArray()

    // The uri and headers go to the delegate unchanged, and each extractor it returns is wrapped
    // in the same way.
    override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> =
        delegate.createExtractors(uri, responseHeaders)
            .map { wrapExtractor(it, seekMap, forceHevc, tracks, onSeekMapStat) }.toTypedArray()
}

/** The Blu-ray transport stream reader: one TS extractor with the disc's track table. */
@OptIn(UnstableApi::class)
class BluRayTsExtractorsFactory(
    private val payloadFlags: Int,
    private val tracks: List<EmbyDiscTrack>,
    private val seekMap: SeekMap?,
    private val forceHevc: Boolean,
    private val onSeekMapStat: (SeekMap) -> Unit = {},
) : ExtractorsFactory {
    // Only one extractor is offered, so no format sniffing choice is made. MODE_SINGLE_PMT reads a
    // single program map, and the timestamp adjuster maps the first sample to time 0.
    override fun createExtractors(): Array<Extractor> = arrayOf(
        wrapExtractor(
            TsExtractor(TsExtractor.MODE_SINGLE_PMT, TimestampAdjuster(0), DefaultTsPayloadReaderFactory(payloadFlags)),
            seekMap,
            forceHevc,
            tracks,
            onSeekMapStat,
        )
    )
}

@OptIn(UnstableApi::class)
private fun wrapExtractor(
    inner: Extractor,
    seekMap: SeekMap?,
    forceHevc: Boolean,
    tracks: List<EmbyDiscTrack>,
    onSeekMapStat: (SeekMap) -> Unit,
): Extractor = object : Extractor {
    override fun sniff(input: ExtractorInput): Boolean = inner.sniff(input)

    override fun init(output: ExtractorOutput) {
        inner.init(object : ExtractorOutput {
            // Every track the inner extractor opens goes through DiscTrackOutput, so the format
            // rewriting applies to all of them.
            override fun track(id: Int, type: Int): TrackOutput =
                DiscTrackOutput(output.track(id, type), forceHevc, tracks)

            override fun endTracks() = output.endTracks()

            override fun seekMap(found: SeekMap) {
                // A given seek map overrides the one found in the stream, and the callback
                // receives the same map that the player is given.
                val effective = seekMap ?: found
                onSeekMapStat(effective)
                output.seekMap(effective)
            }
        })
    }

    override fun read(input: ExtractorInput, seekPosition: PositionHolder): Int = inner.read(input, seekPosition)

    override fun seek(position: Long, timeUs: Long) = inner.seek(position, timeUs)

    override fun release() = inner.release()

    // Returns the inner extractor's own underlying implementation rather than this wrapper.
    override fun getUnderlyingImplementation(): Extractor = inner.underlyingImplementation
}

@OptIn(UnstableApi::class)
private class DiscTrackOutput(
    private val delegate: TrackOutput,
    private val forceHevc: Boolean,
    private val tracks: List<EmbyDiscTrack>,
) : TrackOutput {
    override fun format(format: Format) {
        var adjusted = format
        // The codecs string is cleared together with the MIME change, because it would otherwise
        // still describe Dolby Vision to decoder selection.
        if (forceHevc && format.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION) {
            adjusted = adjusted.buildUpon().setSampleMimeType(MimeTypes.VIDEO_H265).setCodecs(null).build()
        }
        // TS format ids are "<program>/<pid>".
        val pid = format.id?.substringAfterLast('/')?.toIntOrNull()
        // Example: format id "1/4113" gives pid 4113, which is then looked up in the disc track
        // list. An id without a numeric tail gives a null pid.
        val track = tracks.firstOrNull { it.pid == pid }
        // A language the stream itself carries wins; the disc's language only fills a missing or
        // blank one.
        if (track != null && adjusted.language.isNullOrBlank() && track.language.isNotBlank()) {
            adjusted = adjusted.buildUpon().setLanguage(track.language).build()
        }
        delegate.format(adjusted)
    }

    override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int =
        delegate.sampleData(input, length, allowEndOfInput, sampleDataPart)

    override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) =
        delegate.sampleData(data, length, sampleDataPart)

    override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) =
        delegate.sampleMetadata(timeUs, flags, size, offset, cryptoData)
}
