/*
 * Parses a JSON directory envelope from a size-capped stream into a version string and a list of
 * parts, each written to its own temporary file. Parts come from a "parts" array or from one
 * top-level payload that takes its codec, sha256 and rawBytes from sibling fields. Mixing the two
 * forms is rejected. Base64 payload text is decoded as it streams into a capped output file.
 * Totals across all parts are checked as each part is added.
 */
package de.brasatra.hdsky.data.directory

import java.io.File
import java.io.InputStream

internal object DirectoryEnvelopeReader {
    fun read(input: InputStream, temporary: File, check: () -> Unit): DirectoryEnvelope {
        // Caps the whole envelope at 12,582,912 bytes, and hands the same check callback to both
        // the limited input and the JSON reader.
        val reader = directoryReader(DirectoryLimitedInput(input, 12_582_912L, check))
        val json = DirectoryJson(reader, check)
        var version = ""
        var compressed = 0L; var raw = 0L; var parts = false
        var codec = ""; var sha256 = ""; var rawBytes = 0; var legacy: File? = null
        val ready = ArrayList<DirectoryPart>()
        fun add(part: DirectoryPart) { compressed += part.file.length(); raw += part.rawBytes
            // The limits are checked before appending, so a 17th part fails. They are at most 16
            // parts, 8,388,608 compressed bytes and 33,554,432 raw bytes in total.
            require(ready.size < 16 && compressed <= 8_388_608L && raw <= 33_554_432L)
            ready += part }
        json.objectFields { name -> when (name) {
            "version" -> version = json.string()
            "parts" -> { parts = true; json.elements { add(readPart(json, temporary)) } }
            "codec" -> codec = json.string(16)
            "sha256" -> sha256 = json.string(64)
            "rawBytes" -> { val value = json.number(); require(value in 1..33_554_432L); rawBytes = value.toInt() }
            "payload" -> legacy = payload(json, temporary)
            else -> json.skip() } }
        // The legacy part is built only after the whole object has been read, so top-level codec,
        // sha256 and rawBytes apply even when they come after "payload".
        json.finish()
        // A single top-level payload may not be combined with a "parts" list.
        legacy?.let { require(!parts); add(DirectoryPart(it, sha256, rawBytes, codec)) }
        // An envelope needs a non-blank version and at least one part from either form.
        require(version.isNotBlank() && ready.isNotEmpty())
        return DirectoryEnvelope(version, ready)
    }
    private fun readPart(json: DirectoryJson, temporary: File): DirectoryPart {
        var codec = ""; var sha256 = ""; var rawBytes = 0; var file: File? = null
        json.objectFields { name -> when (name) {
            "codec" -> codec = json.string(16)
            "sha256" -> sha256 = json.string(64)
            "rawBytes" -> { val value = json.number(); require(value in 1..33_554_432L); rawBytes = value.toInt() }
            "payload" -> file = payload(json, temporary)
            else -> json.skip() } }
        // A part without "payload" fails here. If rawBytes is absent it stays 0.
        return DirectoryPart(requireNotNull(file), sha256, rawBytes, codec)
    }
    /** Decodes the base64 payload text straight into a temporary file. */
    fun payload(json: DirectoryJson, temporary: File): File {
        temporary.mkdirs()
        val file = File.createTempFile("compressed-", ".gz", temporary)
        // Each decoded payload is capped at 8,388,608 bytes.
        file.outputStream().buffered(32_768).use { target -> val output = DirectoryLimitedOutput(target, 8_388_608L)
            val buffer = IntArray(4); var size = 0; var done = false
            // Once padding has been seen, done is set, so any further character is rejected.
            json.text { char -> require(!done) { "Base64尾随数据" }
                buffer[size++] = when (char) {
                    in 'A'..'Z' -> char - 'A'; in 'a'..'z' -> char - 'a' + 26
                    in '0'..'9' -> char - '0' + 52; '+' -> 62; '/' -> 63; '=' -> -2
                    else -> throw IllegalArgumentException("Base64无效") }
                // For example, "TQ==" gives a=19, b=16, c=-2 and d=-2, which writes one byte, (19
                // shl 2) or (16 shr 4) = 77. Padding is accepted only if the unused bits are zero,
                // and 16 and 15 is 0.
                if (size == 4) { val a = buffer[0]; val b = buffer[1]; val c = buffer[2]; val d = buffer[3]
                    require(a >= 0 && b >= 0); output.write((a shl 2) or (b shr 4))
                    if (c == -2) { require(d == -2 && (b and 15) == 0); done = true }
                    else if (d == -2) { require(c >= 0 && (c and 3) == 0); output.write((b shl 4) or (c shr 2)); done = true }
                    else { require(c >= 0 && d >= 0); output.write((b shl 4) or (c shr 2)); output.write((c shl 6) or d) }
                    size = 0 } }
            // Input must end on a full group of four and yield at least one byte, so unpadded "TQ"
            // fails.
            require(size == 0 && output.count > 0) }
        return file
    }
}
