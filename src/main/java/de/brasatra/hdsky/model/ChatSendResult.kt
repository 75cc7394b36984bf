/*
 * Groups what a chat send returns: the snapshot parsed from the same response, plus an optional
 * transfer, random drop and echoed message.
 */
package de.brasatra.hdsky.model

data class ChatSendResult(
    val chat: ChatSnapshot,
    val transfer: ChatTransfer? = null,
    val randomDrop: ChatRandomDrop? = null,
    /** 服务端回传的本条消息，与 [chat] 快照分开解析。 */
    val message: ChatMessage? = null,
)

data class ChatTransfer(
    val amount: Long,
    val recipientNickname: String,
    val fee: Long,
    val message: String,
)

data class ChatRandomDrop(
    val eventKey: String,
    val amount: Long,
    val bonusAmount: Long = 0,
    val message: String = "",
)
