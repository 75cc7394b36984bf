/*
 * Exception subclass that always carries one fixed user-facing message.
 */
package de.brasatra.hdsky.data

class EmbyCloudRestoreUnavailable : Exception("云端线路暂时无法连接，已保留配置，请稍后重试")
