package de.brasatra.hdsky.data.external

import de.brasatra.hdsky.model.EmbyMediaItem

/** 外站 Emby 首页资源。 */
data class ServerFeed(
    /** 各服务器播放进度。 */
    val resume: List<FeedResume> = emptyList(),
    /** 各服务器收藏。 */
    val favorites: List<FeedItem> = emptyList(),
    /** 各服务器最新入库。 */
    val recent: List<FeedItem> = emptyList(),
    /** 已播放记录及其对应的数值。 */
    val watched: List<Pair<FeedItem, Long>> = emptyList(),
    /** 按键索引的作品。 */
    val works: Map<String, EmbyMediaItem> = emptyMap(),
)
