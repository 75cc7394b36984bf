package de.brasatra.hdsky.data.external

import de.brasatra.hdsky.model.EmbyMediaItem

/** 一个作品 + 它所属的服务器。 */
data class ServerTitle(
    val server: ExternalEmbyAccount,
    val item: EmbyMediaItem,
)
