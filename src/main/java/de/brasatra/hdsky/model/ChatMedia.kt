package de.brasatra.hdsky.model

data class ChatMedia(
    val id: String,
    val uploaded: Boolean = false,
    val remoteUrl: String? = null,
) {
    /**
     * Uploaded images use the file endpoint; all other media uses the sticker endpoint.
     */
    val path: String get() = "/api/portal/chat/media/${if (uploaded) "file" else "sticker"}?id=$id"
    val marker: String get() = if (uploaded) "[图片:$id]" else "[贴纸:$id]"
}
