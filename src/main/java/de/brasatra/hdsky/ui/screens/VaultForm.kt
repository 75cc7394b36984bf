package de.brasatra.hdsky.ui.screens

/**
 * One value per vault form; private, so only this file sees it.
 */
private enum class VaultForm { CONNECT, RENAME, MIGRATE, RESTORE, REMOVE }
