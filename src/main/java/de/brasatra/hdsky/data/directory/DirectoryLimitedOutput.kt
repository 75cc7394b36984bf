/*
 * Counts the bytes written to the wrapped stream and fails once the total exceeds limit.
 */
package de.brasatra.hdsky.data.directory

import java.io.FilterOutputStream
import java.io.OutputStream

class DirectoryLimitedOutput(output: OutputStream, private val limit: Long) : FilterOutputStream(output) {
	var count = 0L; private set
	/**
	 * The count is raised before delegating, so an oversized write throws before any of its bytes
	 * are written.
	 */
	private fun add(n:Int){ count+=n; require(count<=limit){ "目录数据展开超限" } }
	override fun write(b: Int) { add(1); out.write(b) }
	override fun write(b: ByteArray, off: Int, len: Int) { add(len); out.write(b,off,len) }
}
