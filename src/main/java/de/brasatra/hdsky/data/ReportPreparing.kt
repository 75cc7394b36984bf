/*
 * Sends one fixed progress message, but only when active() returns true.
 */
package de.brasatra.hdsky.data

internal suspend fun reportPreparing(active: () -> Boolean, progress: (String) -> Unit) {
    if (active()) progress("正在准备本机目录")
}
