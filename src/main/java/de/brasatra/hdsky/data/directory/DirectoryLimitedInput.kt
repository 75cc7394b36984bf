/*
 * Counts the bytes read through the wrapped stream and fails once the total passes limit, calling
 * check after each read that delivers data.
 */
package de.brasatra.hdsky.data.directory

import java.io.FilterInputStream
import java.io.InputStream

class DirectoryLimitedInput(input: InputStream, private val limit: Long, private val check: () -> Unit = {}) : FilterInputStream(input) {
	var count = 0L; private set
	// Zero or -1 results are ignored. A count of exactly limit is still allowed.
	private fun add(n:Int) { if(n>0){ count += n; require(count<=limit){ "目录响应超限" }; check() } }
	override fun read(): Int = `in`.read().also { if (it >= 0) add(1) }
	override fun read(b: ByteArray, off: Int, len: Int): Int { val c = `in`.read(b,off,len); add(c); return c }
}
