/*
 * Chooses a VaultDecision by comparing local and remote revisions, the dirty flag and snapshot
 * equality. decideAccountVaultSync settles empty and unmigrated account cases first, then reuses
 * decideVaultSync with the account revision in place of the local revision.
 */
package de.brasatra.hdsky.data.external

fun decideVaultSync(
    local: LocalEmbyVault,
    remoteRevision: Long,
    remote: EmbyVaultSnapshot?,
): VaultDecision =
    when {
        // Rollback is checked first, so it wins even when the snapshots match.
        remoteRevision < local.revision -> VaultDecision.ROLLBACK
        // Local changes are pending: either marked dirty or never synced while holding accounts
        local.dirty || (local.revision == 0L && local.snapshot.accounts.isNotEmpty()) -> when {
            remote == local.snapshot && remoteRevision == local.revision -> VaultDecision.ACKNOWLEDGE
            remote == local.snapshot -> VaultDecision.ACKNOWLEDGE
            remoteRevision == local.revision -> VaultDecision.UPLOAD
            // Example: a dirty local vault at revision 3 and a remote at 4 with different content
            // gives CONFLICT.
            remoteRevision > local.revision -> VaultDecision.CONFLICT
            remote != null -> VaultDecision.RESTORE
            else -> VaultDecision.WAIT
        }
        remote == local.snapshot && remoteRevision == local.revision -> VaultDecision.WAIT
        remote == local.snapshot -> VaultDecision.ACKNOWLEDGE
        remote != null -> VaultDecision.RESTORE
        else -> VaultDecision.WAIT
    }

fun decideAccountVaultSync(local: LocalEmbyVault, remote: CloudAccountEmbyVault): VaultDecision =
    when {
        remote.revision < local.accountRevision -> VaultDecision.ROLLBACK
        // At remote revision 0, local accounts are uploaded and a dirty but empty local vault is
        // acknowledged.
        remote.revision == 0L -> when {
            local.snapshot.accounts.isNotEmpty() -> VaultDecision.UPLOAD
            local.dirty -> VaultDecision.ACKNOWLEDGE
            else -> VaultDecision.WAIT
        }
        // The local vault has a revision but no account revision and no pending edits, so the
        // remote account copy is restored.
        local.accountRevision == 0L &&
            local.revision > 0L &&
            !local.dirty -> VaultDecision.RESTORE
        else -> decideVaultSync(
            local = local.copy(revision = local.accountRevision),
            remoteRevision = remote.revision,
            remote = remote.snapshot,
        )
    }

/**
 * A legacy revision of 0 always yields false.
 */
fun canMigrateConfirmedLegacy(local: LocalEmbyVault, legacyRevision: Long): Boolean =
    legacyRevision > 0 && local.revision == legacyRevision && (local.snapshot.accounts.isNotEmpty() || local.dirty)
