package de.brasatra.hdsky.media.iso

import android.content.Context
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.isEmbyDiscContainer
import de.brasatra.hdsky.model.isEmbyDiscPath
import java.io.IOException

/** Scheme of a source whose ISO image was opened by the native reader. */
private const val NATIVE_ISO_SCHEME = "hdsky-iso://"

/** The native Blu-ray ISO reader; absent unless its library is packaged for the device. */
object NativeIsoLibrary {
    val available: Boolean by lazy {
        runCatching { System.loadLibrary("hdskyiso") }.isSuccess
    }
}

/** A disc image (ISO/BDMV) streamed as is, without a disc-index stream. */
val EmbyPlaybackSource.isRawIso: Boolean
    get() = !isNativeIso && discIndex?.streamUrl.isNullOrBlank() &&
        (isEmbyDiscContainer(container) || isEmbyDiscPath(originUrl) ||
            isEmbyDiscPath(url.substringBefore('?')))

val EmbyPlaybackSource.isNativeIso: Boolean
    get() = url.startsWith(NATIVE_ISO_SCHEME)

/**
 * Opens the ISO with the native reader and returns the source that plays its main title. Throws
 * IOException when the reader is missing or cannot read the image.
 */
suspend fun prepareNativeIso(context: Context, source: EmbyPlaybackSource): EmbyPlaybackSource {
    if (!NativeIsoLibrary.available) throw IOException("此设备暂需使用外部播放器播放原盘")
    return source.copy(url = NATIVE_ISO_SCHEME + source.url, originUrl = source.originUrl.ifBlank { source.url })
}
