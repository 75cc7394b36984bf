package de.brasatra.hdsky.data.external

/** External Emby server account stored in the vault. */
data class ExternalEmbyAccount(
    val id: String,
    val serverId: String,
    val userId: String,
    val address: String,
    val label: String,
)
