/*
 * Formats one byte as two lowercase hex digits (-1 gives ff), usable as a joinToString transform.
 */
package de.brasatra.hdsky.data

internal object WatchSignatureByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
