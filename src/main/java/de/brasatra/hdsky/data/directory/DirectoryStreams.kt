/*
 * Provides strict UTF-8 text streams and a SHA-256 digest for directory data. The reader and
 * writer report malformed or unmappable text as a coding exception instead of substituting
 * replacement characters, and the reader uses a 32 KiB buffer. The hash reads its stream to the
 * end in 32 KiB chunks, then closes it.
 */
package de.brasatra.hdsky.data.directory

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.Writer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import kotlin.text.Charsets

internal fun directoryReader(input: InputStream): Reader =
    InputStreamReader(
        input,
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT),
    ).buffered(32 * 1024)

internal fun directoryWriter(output: OutputStream): Writer =
    OutputStreamWriter(
        output,
        Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT),
    ).buffered()

internal fun directoryHash(input: InputStream): String =
    input.use { stream ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        digest.digest().joinToString("") { "%02x".format(it) }
    }
