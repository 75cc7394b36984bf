package de.brasatra.hdsky.ui.screens

/**
 * One value per vault form; internal, so the vault screen's parts in this package see it.
 */
internal enum class VaultForm { CONNECT, RENAME, MIGRATE, RESTORE, REMOVE }
