/*
 * Defers decoding of one directory part. Invoking it calls DirectoryCodec.records with the
 * temporary file, a ReceiveGate and a RecordHandler. Giving several receivers the same seen set
 * rejects duplicate ids across parts.
 */
package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.model.EmbySession
import java.io.File
import kotlin.coroutines.CoroutineContext

internal class RecordsReceiver(private val part: DirectoryPart, private val temporary: File, private val contextJob: CoroutineContext, private val coordinator: DirectorySyncCoordinator, private val owner: EmbySession, private val expected: Set<String>, private val seen: HashSet<String>, private val database: DirectoryDatabase, private val manifest: DirectoryManifest) : () -> Unit { override fun invoke() { DirectoryCodec.records(part, temporary, ReceiveGate(contextJob, coordinator, owner), RecordHandler(expected, seen, database, manifest, contextJob, coordinator, owner)) } }
