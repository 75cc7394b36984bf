/*
 * Pairs a choice id with its label; claimed is false unless given.
 */
package de.brasatra.hdsky.model

data class SecretaryChoice(val id: String, val label: String, val claimed: Boolean = false)
