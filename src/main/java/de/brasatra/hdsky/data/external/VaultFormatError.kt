/*
 * Thrown when a recovery key or backup has an invalid format.
 */
package de.brasatra.hdsky.data.external

class VaultFormatError : Exception("恢复密钥或备份格式无效")
