/*
 * Signals a failed cloud sync request and keeps its numeric status.
 */
package de.brasatra.hdsky.data.external

class VaultPortalError(val status: Int) : Exception("云端同步请求失败 ($status)")
