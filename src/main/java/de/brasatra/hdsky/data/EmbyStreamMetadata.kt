/*
 * Converts Emby media stream entries between org.json arrays and EmbyMediaStreamInfo values. The
 * writer uses the same key names the parser reads, so a written array can be parsed back. The
 * frame rate is stored only under RealFrameRate.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list, and entries that are not JSON objects are skipped.
 */
internal fun parseEmbyStreams(array: JSONArray?): List<EmbyMediaStreamInfo> = buildList {
    if (array == null) return@buildList
    for (i in 0 until array.length()) {
        val value = array.optJSONObject(i) ?: continue
        // RealFrameRate is tried before AverageFrameRate. Missing, non-numeric, zero, negative,
        // NaN or infinite values fall through, and 0 is used when neither fits.
        val frameRate = listOf("RealFrameRate", "AverageFrameRate").asSequence()
            .map { value.optDouble(it, 0.0) }
            .firstOrNull { !it.isInfinite() && !it.isNaN() && it > 0.0 } ?: 0.0
        // Index and DvBlSignalCompatibilityId default to -1, while the other numbers default to 0
        // when missing.
        add(EmbyMediaStreamInfo(
            value.optInt("Index", -1), value.optText("Type"), value.optText("Codec"),
            value.optText("Profile"), value.optText("Title"), value.optText("Language"),
            value.optText("DisplayTitle"), value.optInt("Width"), value.optInt("Height"),
            value.optInt("BitRate"), frameRate.toFloat(), value.optInt("Channels"),
            value.optText("ChannelLayout"), value.optText("VideoRange"),
            value.optText("VideoRangeType"), value.optText("ColorTransfer"),
            value.optBoolean("IsDefault"), value.optBoolean("IsForced"), value.optBoolean("IsExternal"),
            value.optInt("DvProfile"), value.optInt("DvBlSignalCompatibilityId", -1),
        ))
    }
}

/**
 * A missing key or JSON null becomes an empty string instead of the text "null".
 */
private fun JSONObject.optText(key: String): String =
    if (isNull(key)) "" else optString(key).orEmpty()

/**
 * NaN and infinite frame rates are written as 0, since org.json rejects non-finite numbers.
 */
internal fun List<EmbyMediaStreamInfo>.toStreamMetadataJson(): JSONArray = JSONArray(map { stream ->
    JSONObject()
        .put("Index", stream.index).put("Type", stream.type).put("Codec", stream.codec)
        .put("Profile", stream.profile).put("Title", stream.title).put("Language", stream.language)
        .put("DisplayTitle", stream.displayTitle).put("Width", stream.width)
        .put("Height", stream.height).put("BitRate", stream.bitrate)
        .put("RealFrameRate", stream.frameRate.takeIf { !it.isInfinite() && !it.isNaN() } ?: 0f)
        .put("Channels", stream.channels).put("ChannelLayout", stream.channelLayout)
        .put("VideoRange", stream.videoRange).put("VideoRangeType", stream.videoRangeType)
        .put("ColorTransfer", stream.colorTransfer).put("IsDefault", stream.isDefault)
        .put("IsForced", stream.isForced).put("IsExternal", stream.isExternal)
        .put("DvProfile", stream.dvProfile).put("DvBlSignalCompatibilityId", stream.dvCompatibilityId)
})
