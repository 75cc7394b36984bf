/*
 * Holds a private lambda that does nothing when it is invoked.
 */
package de.brasatra.hdsky.ui.screens

private val HDSkyMediaRoomScreenNoOp: () -> Unit = {}
