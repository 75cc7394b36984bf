/*
 * Parses JSON from a Reader as a stream, using one character of lookahead, so that callers consume
 * values as they arrive. The caller checks kind() and then calls objectFields, elements, string,
 * textTo, number or skip to consume that value. It calls finish afterwards to reject trailing
 * data. The check callback and fixed caps on keys, strings, array length, numbers and nesting
 * limit the work done per document.
 */
package de.brasatra.hdsky.data.directory

import java.io.Reader
import java.io.Writer

class DirectoryJson(private val input: Reader, private val check: () -> Unit = {}) {
	private companion object { val INTEGER = Regex("-?(0|[1-9][0-9]*)"); val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?") }
	// -2 means no character has been read ahead yet.
	private var look = -2
	private var ticks = 0
	// End of input caches -1. take then rejects it instead of turning it into a character.
	private fun peek(): Int { if (look == -2) look = input.read(); return look }
	// Runs the check callback every 4096 characters.
	private fun take(): Int { if ((++ticks and 4095) == 0) check(); val c = peek(); look = -2; require(c >= 0) { "JSON意外结束" }; return c }
	private fun space() { while (peek() == ' '.code || peek() == '\n'.code || peek() == '\r'.code || peek() == '\t'.code) take() }
	private fun token(c: Char) { space(); require(take() == c.code) { "JSON格式无效" } }
	fun kind(): Char { space(); return peek().toChar() }
	// Keys are capped at 256 characters and must be unique within one object. The field callback
	// must consume exactly one value, or the separator check that follows fails.
	fun objectFields(field: (String) -> Unit) { token('{'); space(); if (peek() == '}'.code) { take(); return }; val keys = HashSet<String>(); while (true) { val key = string(256); require(keys.add(key)) { "JSON字段重复" }; token(':'); field(key); space(); when (take().toChar()) { ',' -> continue; '}' -> return; else -> error("JSON对象格式无效") } } }
	// return@repeat moves on to the next element. A 100,001st element runs past repeat into
	// require(false).
	fun elements(value: () -> Unit) { token('['); space(); if (peek() == ']'.code) { take(); return }; repeat(100_000) { value(); space(); when (take().toChar()) { ',' -> return@repeat; ']' -> return; else -> error("JSON数组格式无效") } }; require(false) }
	// The size check runs before each append. With maxChars 2, the third character fails because
	// the length is already 2.
	fun string(maxChars: Int = 8192): String { val out = StringBuilder(); text { require(out.length < maxChars) { "JSON字符串超限" }; out.append(it) }; return out.toString() }

	fun textTo(writer: Writer) {
		val buffer = CharArray(4096)
		var used = 0
		text {
			buffer[used++] = it
			if (used == buffer.size) { writer.write(buffer, 0, used); used = 0 }
		}
		if (used > 0) writer.write(buffer, 0, used)
	}

	fun text(emit: (Char) -> Unit) { token('"'); while (true) { val c = take().toChar(); if (c == '"') return; require(c >= ' ') { "JSON控制字符无效" }; emit(if (c != '\\') c else when (val n = take().toChar()) {'"','\\','/'->n;'b'->'\b';'f'->'\u000C';'n'->'\n';'r'->'\r';'t'->'\t';'u'->(0 until 4).fold(0){acc,_->acc*16+take().toChar().digitToInt(16)}.toChar();else->error("JSON转义无效")}) } }
	// Only plain integers of up to 32 characters pass, so "1.5" and "1e3" both fail.
	fun number(): Long { space(); val s=StringBuilder(); while (peek()>=0 && peek().toChar() in "-+0123456789.eE"){ require(s.length<32); s.append(take().toChar()) }; require(INTEGER.matches(s)); return s.toString().toLong() }
	// Validates and discards one value of any kind. Nesting is capped at 64, and numbers here may
	// carry fractions or exponents.
	fun skip(depth: Int = 0) { require(depth < 64); space(); when (peek().toChar()) { '{' -> objectFields { skip(depth + 1) }; '[' -> elements { skip(depth + 1) }; '"' -> text {}; 't' -> literal("true"); 'f' -> literal("false"); 'n' -> literal("null"); else -> { space(); val s=StringBuilder(); while (peek()>=0 && peek().toChar() in "-+0123456789.eE"){ require(s.length<64); s.append(take().toChar()) }; require(NUMBER.matches(s)) } } }
	private fun literal(value:String){ for(ch in value) require(take().toChar()==ch) }
	fun finish() { space(); require(peek()==-1) { "JSON尾随数据" } }
}
