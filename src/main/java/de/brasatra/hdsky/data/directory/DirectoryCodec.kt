/*
 * Checks a gzip directory part against part.sha256 using directoryHash, inflates it into a
 * temporary JSON file, then streams that JSON and passes each record to consume. records drives
 * the flow and calls expand before any parsing. Each record body goes to its own temporary file,
 * which is checked against the record digest and deleted once consume returns. check is called
 * between chunks and records, and any exception it throws propagates out. Both kinds of temporary
 * file are deleted in finally blocks, even on failure.
 */
package de.brasatra.hdsky.data.directory

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.SequenceInputStream
import java.util.zip.CRC32
import java.util.zip.Inflater

/**
 * 以流式 JSON 读取器 O(1) 内存加载 gzip 资源；
 * 每条原文写入独立临时文件并逐条消费，保证缓冲峰值有固定上限。
 */
object DirectoryCodec {
    fun records(
        part: DirectoryPart,
        temporary: File,
        check: () -> Unit,
        consume: (DirectoryRecord) -> Unit,
    ) {
        // The compressed file must be 1 to 8,388,608 bytes long.
        require(part.codec == "gzip" && part.file.length() in 1..8_388_608L)
        // The hash is checked before decompression, so unverified bytes never reach the inflater.
        require(directoryHash(part.file.inputStream()) == part.sha256) { "压缩数据校验失败" }
        val expanded = File.createTempFile("expanded-", ".json", temporary)
        try {
            expand(part, expanded, check)
            directoryReader(expanded.inputStream()).use { reader ->
                val json = DirectoryJson(reader, check)
                // Top-level fields may arrive in any order, so they are only validated after
                // finish.
                var version = 0
                var hasRecords = false
                json.objectFields { name ->
                    when (name) {
                        "schemaVersion" -> version = json.number().toInt()
                        "records" -> {
                            hasRecords = true
                            json.elements {
                                // Reset for each record, because id, digest and body may come in
                                // any order.
                                var id = ""
                                var digest = ""
                                var body: File? = null
                                try {
                                    json.objectFields { field ->
                                        when (field) {
                                            "body" -> {
                                                // Registered before writing so a failed write is still cleaned up.
                                                val file = File.createTempFile("body-", ".json", temporary)
                                                body = file
                                                directoryWriter(DirectoryLimitedOutput(file.outputStream(), 8_388_608L))
                                                    .use(json::textTo)
                                            }
                                            "id" -> id = json.string()
                                            "digest" -> digest = json.string(64)
                                            else -> json.skip()
                                        }
                                    }
                                    check()
                                    // A record with no body field fails here.
                                    val file = requireNotNull(body)
                                    require(id.isNotBlank() && directoryHash(file.inputStream()) == digest) { "作品原文校验失败" }
                                    consume(DirectoryRecord(id, digest, file))
                                } finally {
                                    // The body file is deleted once consume returns, so consume
                                    // must finish with the file before it returns.
                                    body?.delete()
                                }
                            }
                        }
                        else -> json.skip()
                    }
                }
                json.finish()
                // An empty records array still passes, but a missing records key fails.
                require(version == 1 && hasRecords)
            }
        } finally {
            expanded.delete()
        }
    }

    /** 以固定 32 KB 缓冲手动流式解压；
     * 使用原始 deflate，只接受一个完整 gzip member 并校验声明/实际长度和 CRC32。 */
    private fun expand(part: DirectoryPart, destination: File, check: () -> Unit) {
        // rawBytes is the declared uncompressed length, limited to 1 to 32 MiB.
        require(part.rawBytes in 1..33_554_432)
        part.file.inputStream().buffered(32 * 1024).use { raw ->
            var headerBytes = 0
            val headerCrc = CRC32()
            fun header(): Int {
                // The header, including its optional fields, may not exceed 131,072 bytes.
                require(++headerBytes <= 131_072)
                return raw.read().also { byte ->
                    require(byte >= 0)
                    headerCrc.update(byte)
                }
            }
            // These are the gzip magic bytes, followed by compression method 8 (deflate).
            require(header() == 0x1F && header() == 0x8B && header() == 0x08)
            val flags = header()
            // Reserved flag bits 5 to 7 must be zero.
            require(flags and 0xE0 == 0)
            // Skips the four MTIME bytes, XFL and OS.
            repeat(6) { header() }
            // FEXTRA has a little-endian length followed by that many bytes; for example, 0x10
            // 0x00 skips 16 bytes.
            if (flags and 4 != 0) repeat(header() or (header() shl 8)) { header() }
            // FNAME and FCOMMENT are zero-terminated.
            fun terminated() { while (header() != 0) check() }
            if (flags and 8 != 0) terminated()
            if (flags and 16 != 0) terminated()
            if (flags and 2 != 0) {
                // FHCRC is the low 16 bits of the CRC32 of the header bytes read so far; its own
                // two bytes are read directly, so they stay out of that CRC.
                val expected = headerCrc.value.toInt() and 0xFFFF
                val first = raw.read()
                val second = raw.read()
                require(first >= 0 && second >= 0 && (first or (second shl 8)) == expected)
            }

            // nowrap mode expects raw deflate, because the header was already consumed by hand.
            val inflater = Inflater(true)
            val input = ByteArray(32 * 1024)
            val output = ByteArray(32 * 1024)
            val dataCrc = CRC32()
            var length = 0L
            var readBytes = 0
            try {
                destination.outputStream().buffered(32 * 1024).use { out ->
                while (!inflater.finished()) {
                    check()
                    if (inflater.needsInput()) {
                        readBytes = raw.read(input)
                        // End of stream before the inflater finishes means truncated data.
                        require(readBytes > 0)
                        inflater.setInput(input, 0, readBytes)
                    }
                    val produced = inflater.inflate(output)
                    require(!inflater.needsDictionary())
                    // Stops the loop from spinning when inflate makes no progress but needs
                    // nothing.
                    require(produced != 0 || inflater.finished() || inflater.needsInput())
                    length += produced
                    // This is checked on every chunk, so oversized output fails early.
                    require(length <= part.rawBytes && length <= 33_554_432L)
                    out.write(output, 0, produced)
                    dataCrc.update(output, 0, produced)
                }
                }
                // The inflater may hold trailer bytes it did not consume. For example, if the last
                // read was 100 bytes and 8 remain, the trailer starts at input offset 92 and then
                // continues from raw.
                val tail = SequenceInputStream(
                    ByteArrayInputStream(input, readBytes - inflater.remaining, inflater.remaining),
                    raw,
                )
                // Requires the CRC32, then ISIZE, then end of stream, so trailing bytes or extra
                // members are rejected.
                require(
                    length == part.rawBytes.toLong() &&
                        tail.readUInt32() == dataCrc.value &&
                        tail.readUInt32() == length &&
                        tail.read() == -1
                ) { "gzip长度、校验或尾随数据无效" }
            } finally {
                // Frees the inflater's native resources, even on failure.
                inflater.end()
            }
        }
    }

    /**
     * Reads little-endian: bytes 01 02 00 00 give 513.
     */
    private fun InputStream.readUInt32(): Long =
        (0..3).fold(0L) { value, shift ->
            val byte = read()
            require(byte >= 0)
            value or (byte.toLong() shl (shift * 8))
        }
}
