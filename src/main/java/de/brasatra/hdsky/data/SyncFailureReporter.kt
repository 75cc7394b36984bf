/*
 * Posts a sync-failure progress message only while the sync is still active.
 */
package de.brasatra.hdsky.data

// 报告同步失败；有 HTTP 状态码时显示状态码
internal suspend fun reportSyncFailure(active: () -> Boolean, progress: (String) -> Unit, error: Exception) {
    if (!active()) return
    // Errors without a portal status code show a generic message.
    val status = (error as? PortalApiException)?.statusCode?.toString() ?: "连接或本机保存失败"
    progress("目录未完成（$status），已保留下载内容，刷新可续传")
}
