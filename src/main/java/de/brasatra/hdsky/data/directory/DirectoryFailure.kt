/*
 * Picks a user message for a directory download or import failure by testing conditions in order,
 * and the first match wins. A full storage is checked first, then specific portal HTTP statuses,
 * then any other 5xx, then any other portal status, then I/O errors. Anything else gets a generic
 * message.
 */
package de.brasatra.hdsky.data.directory

import android.database.sqlite.SQLiteFullException
import android.system.ErrnoException
import android.system.OsConstants
import de.brasatra.hdsky.data.PortalApiException
import java.io.IOException

/** Converts download/import failures to user-facing messages. */
internal fun directoryFailureMessage(error: Exception) = when {
    // The whole cause chain is walked, so an ENOSPC wrapped inside an IOException gets the storage
    // message and not the network one.
    error is SQLiteFullException || generateSequence<Throwable>(error) { it.cause }.any { it is ErrnoException && it.errno == OsConstants.ENOSPC } ->
        "手机存储空间不足，请释放空间后重试。已下载的数据会保留。"
    error is PortalApiException && error.statusCode == 401 -> "登录已过期，请重新登录后继续下载。"
    error is PortalApiException && error.statusCode == 403 -> "目录访问验证未通过，请刷新观影页面后重试。"
    error is PortalApiException && error.statusCode == 410 -> "下载会话已更新，请重试以继续下载。"
    error is PortalApiException && error.statusCode == 503 -> "内置影视目录服务暂不可用（503）。可以继续浏览，稍后再重试下载。"
    error is PortalApiException && error.statusCode == 429 -> "下载请求较多，请稍后重试。"
    // A 503 was already matched above. A status such as 502 ends up here.
    error is PortalApiException && error.statusCode in 500..599 -> "服务器正在准备目录或暂时不可用，请稍后重试（${error.statusCode}）。"
    error is PortalApiException -> "目录下载请求失败（${error.statusCode}），请重试。"
    error is IOException -> "网络连接中断或读写失败，请检查网络和存储后重试。"
    else -> "目录校验或入库未完成，请重试。已校验的数据会保留。"
}
