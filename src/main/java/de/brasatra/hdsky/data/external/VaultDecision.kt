/*
 * The six outcomes a vault synchronization step can settle on.
 */
package de.brasatra.hdsky.data.external

enum class VaultDecision { WAIT, UPLOAD, RESTORE, ACKNOWLEDGE, CONFLICT, ROLLBACK }
