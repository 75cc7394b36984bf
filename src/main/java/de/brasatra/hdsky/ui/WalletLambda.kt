/*
 * Shared do-nothing callback for call sites that need a () -> Unit.
 */
package de.brasatra.hdsky.ui

internal val noop: () -> Unit = {}
