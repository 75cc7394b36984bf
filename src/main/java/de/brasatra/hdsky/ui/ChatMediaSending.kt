/*
 * Sends chat messages through ChatOutbox on a process-wide main-thread scope, so sending keeps
 * going after the calling screen closes. With png data, a placeholder text is queued and the
 * upload result supplies the body.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import de.brasatra.hdsky.data.uploadChatImage
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.GameChatRoom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ChatMediaSending {
    /**
     * SupervisorJob keeps one failing send from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun send(context: Context, text: String, reply: ChatMessage?, defaultRoom: GameChatRoom?, png: ByteArray? = null) {
        val api = ChatMediaRepository.get(context).api
        // A reply goes to the room of the replied message, not the default room.
        val room = if (reply != null) gameChatRoomForMessage(reply) else defaultRoom
        // Images go through the chat outbox with a placeholder text; the upload supplies the body to send.
        ChatOutbox.send(
            api, scope,
            if (png != null) "图片上传中…" else text,
            reply = reply,
            room = room,
            prepare = png?.let { data -> suspend { api.uploadChatImage(data) } },
            onSuccess = {},
        )
    }
}
