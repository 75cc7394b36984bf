package de.brasatra.hdsky.model

/**
 * Defaults match the fallbacks parseChat uses for a replyTo object.
 */
data class ChatReply(
    val id: Long = 0L,
    val nickname: String = "社区用户",
    val avatarUrl: String = "",
    val text: String = "",
    /** 缺失时为 null，repliesToSelf 退化为 id 匹配。 */
    val isSelf: Boolean? = null,
)
