/*
 * Handles decoded directory records one at a time. Each record's id must be expected and not yet
 * in the shared seen set. The record is then staged with its manifest work and a new StageGate.
 * The seen set is mutated on every call, so a repeated id fails the second time.
 */
package de.brasatra.hdsky.data.directory

import de.brasatra.hdsky.model.EmbySession
import kotlin.coroutines.CoroutineContext

internal class RecordHandler(
    private val expected: Set<String>,
    private val seen: HashSet<String>,
    private val database: DirectoryDatabase,
    private val manifest: DirectoryManifest,
    private val contextJob: CoroutineContext,
    private val coordinator: DirectorySyncCoordinator,
    private val owner: EmbySession
) : (DirectoryRecord) -> Unit {
    override fun invoke(record: DirectoryRecord) {
        // Each record must be listed in the manifest and may arrive only once.
        require(record.id in expected && seen.add(record.id)) { "非预期或重复作品" }
        database.stage(record, manifest.works.getValue(record.id), StageGate(contextJob, coordinator, owner))
    }
}
