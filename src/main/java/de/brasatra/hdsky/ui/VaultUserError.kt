/*
 * An exception that carries only a message and no cause.
 */
package de.brasatra.hdsky.ui

internal class VaultUserError(message: String) : Exception(message)
