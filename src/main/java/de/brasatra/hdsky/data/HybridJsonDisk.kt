/*
 * Converts between character streams and org.json objects, reading token by token with Android's
 * JsonReader and writing text by hand. Both directions share MAX_DEPTH, counted from 0 at the
 * root, so nesting 64 levels deep fails with IllegalArgumentException. Reading also rejects
 * duplicate keys, arrays beyond 200,000 elements and non-finite numbers.
 */
package de.brasatra.hdsky.data

import android.util.JsonReader
import android.util.JsonToken
import org.json.JSONArray
import org.json.JSONObject
import java.io.Reader
import java.io.Writer

/** 本地 JSON 的流式读写器，限制嵌套深度与数组长度 */
internal object HybridJsonDisk {
    private const val MAX_DEPTH = 64

    /**
     * The root must be an object, so a top-level array or scalar fails the cast. The END_DOCUMENT
     * check rejects any content after the root.
     */
    fun read(input: Reader): JSONObject = JsonReader(input).use { reader ->
        val root = readValue(reader, 0) as JSONObject
        require(reader.peek() == JsonToken.END_DOCUMENT)
        root
    }

    private fun readValue(reader: JsonReader, depth: Int): Any {
        require(depth < MAX_DEPTH)
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> JSONObject().also {
                reader.beginObject()
                while (reader.hasNext()) {
                    val key = reader.nextName(); require(!it.has(key))
                    it.put(key, readValue(reader, depth + 1))
                }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> JSONArray().also {
                reader.beginArray()
                while (reader.hasNext()) {
                    require(it.length() < 200_000)
                    it.put(readValue(reader, depth + 1))
                }
                reader.endArray()
            }
            JsonToken.STRING -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> { reader.nextNull(); JSONObject.NULL }
            // Numbers are read as text. An integer literal in Long range stays Long, so "42" gives
            // 42L. "1.5", or an integer too large for Long, becomes a Double. "1e999" parses to
            // infinity and is rejected.
            JsonToken.NUMBER -> reader.nextString().let { text ->
                text.toLongOrNull() ?: text.toDouble().also { require(!it.isInfinite() && !it.isNaN()) }
            }
            else -> error("摘要JSON无效")
        }
    }

    /**
     * Emits compact JSON with no whitespace, with object keys in the order keys() yields them.
     */
    fun write(value: Any?, writer: Writer, depth: Int = 0) {
        require(depth < MAX_DEPTH)
        when (value) {
            null, JSONObject.NULL -> writer.write("null")
            is JSONObject -> {
                writer.write('{'.code)
                var first = true
                for (key in value.keys()) {
                    if (!first) writer.write(','.code)
                    first = false
                    writeString(writer, key)
                    writer.write(':'.code)
                    write(value.get(key), writer, depth + 1)
                }
                writer.write('}'.code)
            }
            is JSONArray -> {
                writer.write('['.code)
                for (i in 0 until value.length()) {
                    if (i > 0) writer.write(','.code)
                    write(value.get(i), writer, depth + 1)
                }
                writer.write(']'.code)
            }
            is String -> writeString(writer, value)
            is Number -> writer.write(JSONObject.numberToString(value))
            is Boolean -> writer.write(value.toString())
            else -> error("摘要字段类型无效")
        }
    }

    private fun writeString(writer: Writer, value: String) {
        writer.write('"'.code)
        for (char in value) when (char) {
            '\\' -> writer.write("\\\\")
            '"' -> writer.write("\\\"")
            '\n' -> writer.write("\\n")
            '\r' -> writer.write("\\r")
            '\t' -> writer.write("\\t")
            else -> if (char.code < 0x20) writer.write("\\u${char.code.toString(16).padStart(4, '0')}") else writer.write(char.code)
        }
        writer.write('"'.code)
    }
}
