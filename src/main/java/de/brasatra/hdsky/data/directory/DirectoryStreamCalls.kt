package de.brasatra.hdsky.data.directory

import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.io.Writer

// The stream helpers are also called as extensions; these forward to DirectoryStreams.kt.

internal fun InputStream.directoryReader(): Reader = directoryReader(this)

internal fun OutputStream.directoryWriter(): Writer = directoryWriter(this)

internal fun InputStream.directoryHash(): String = directoryHash(this)
