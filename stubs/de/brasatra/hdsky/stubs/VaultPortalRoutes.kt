package de.brasatra.hdsky.stubs

// Portal stand-in endpoints of the external-Emby vault, kept per signed-in account in memory, as
// data/external/EmbyVaultPortal sends and reads them (the app reaches them under ServerSettings.vaultPortalUrl, with
// the portal's own session cookie, so one HTTPS PortalStub serves both the login and these):
//   GET  /api/portal/external-emby-vault        {hdskyUid, revision, legacyRevision, vault|null}; legacyRevision is the
//                                                legacy backup's revision while the account vault has none, then 0
//   POST /api/portal/external-emby-vault        {hdskyUid, revision, legacyRevision, vault} -> {hdskyUid, revision+1};
//                                                409 unless revision is the stored one and legacyRevision the one
//                                                reported with it; 403 for another uid
//   GET  /api/portal/mac-emby-library-backup    {revision, ciphertext|null} (the legacy vault of the older client)
// The legacy vault is written by the older client, which is not part of this app: tests put it with putLegacyVault.

import org.json.JSONObject

class VaultPortalState {
    var revision = 0L
    var vault: JSONObject? = null
    var legacyRevision = 0L
    var legacyCiphertext: String? = null

    /** The legacy revision as the account vault reports it: the legacy backup's until the account vault has one. */
    val reportedLegacy: Long get() = if (revision > 0) 0L else legacyRevision
}

fun PortalAccount.vaultState(): VaultPortalState = state("vault.external") { VaultPortalState() }

/** Stores [ciphertext] as the next revision of the legacy vault of [uid] (what the older client would upload). */
fun PortalStub.putLegacyVault(uid: Long, ciphertext: String): Long = accountForUid(uid).vaultState().run {
    synchronized(this) { legacyCiphertext = ciphertext; ++legacyRevision }
}

object VaultPortalRoutes : PortalRoutes {
    override fun install(stub: PortalStub) {
        stub.route("GET", "/api/portal/external-emby-vault") { call ->
            val account = call.requireAccount()
            val vault = account.vaultState()
            synchronized(vault) {
                call.ok {
                    put("hdskyUid", account.hdskyUid).put("revision", vault.revision)
                        .put("legacyRevision", vault.reportedLegacy).put("vault", vault.vault ?: JSONObject.NULL)
                }
            }
        }

        stub.route("POST", "/api/portal/external-emby-vault") { call ->
            val account = call.requireAccount()
            if (call.body.optLong("hdskyUid") != account.hdskyUid) throw PortalFail(403, "账户不匹配", "uid_mismatch")
            val snapshot = call.body.optJSONObject("vault") ?: throw PortalFail(400, "缺少外服备份", "invalid_vault")
            val vault = account.vaultState()
            synchronized(vault) {
                if (call.body.optLong("revision", -1) != vault.revision || call.body.optLong("legacyRevision", -1) != vault.reportedLegacy)
                    throw PortalFail(409, "外服备份版本已变化", "revision_conflict")
                vault.vault = snapshot
                vault.revision += 1
                stub.log("external-emby vault of UID ${account.hdskyUid} -> revision ${vault.revision}")
                call.ok { put("hdskyUid", account.hdskyUid).put("revision", vault.revision) }
            }
        }

        stub.route("GET", "/api/portal/mac-emby-library-backup") { call ->
            val vault = call.requireAccount().vaultState()
            synchronized(vault) {
                call.ok { put("revision", vault.legacyRevision).put("ciphertext", vault.legacyCiphertext ?: JSONObject.NULL) }
            }
        }
    }
}
